/*
 * Wraps a peer identifier string; a blank value makes construction throw IllegalArgumentException.
 */
package com.welvator.core.transport

@JvmInline
value class PeerId(val value: String) {
    init {
        require(value.isNotBlank()) { "PeerId must not be blank" }
    }
}
