/*
 * Supplies two time sources, wall-clock milliseconds and monotonic milliseconds.
 */
package com.welvator.core.crypto

interface OmniClock {
    fun nowWallMs(): Long
    fun nowMonotonicMs(): Long
}
