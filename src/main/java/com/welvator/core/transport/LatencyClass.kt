/*
 * Latency scale from FAST to DELAYED, stored in TransportCost.latencyClass.
 */
package com.welvator.core.transport

enum class LatencyClass { FAST, MEDIUM, SLOW, DELAYED }
