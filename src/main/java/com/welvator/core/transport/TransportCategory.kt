/*
 * Broad class of a transport, reported by each Transport's category property.
 */
package com.welvator.core.transport

enum class TransportCategory { LOCAL_RADIO, INTERNET, ZERO_RADIO, VIRTUAL }
