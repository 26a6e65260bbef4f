/*
 * Three-step battery impact scale, stored in TransportCost.batteryImpact.
 */
package com.welvator.core.transport

enum class ImpactLevel { LOW, MEDIUM, HIGH }
