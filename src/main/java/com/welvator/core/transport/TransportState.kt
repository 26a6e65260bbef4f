/*
 * Lifecycle states a transport publishes through its Transport.state StateFlow.
 */
package com.welvator.core.transport

enum class TransportState { STOPPED, STARTING, RUNNING, STOPPING, ERROR }
