package com.welvator.core.crypto

/** Default runtime clock backed by the system time sources. */
object SystemOmniClock : OmniClock {
    override fun nowWallMs(): Long = System.currentTimeMillis()

    /**
     * nanoTime has an arbitrary origin, so only differences between readings are meaningful.
     */
    override fun nowMonotonicMs(): Long = System.nanoTime() / NANOS_PER_MILLI

    private const val NANOS_PER_MILLI = 1_000_000L
}
