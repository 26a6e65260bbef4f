package com.welvator.core.service

/**
 * Availability state of a single transport.
 */
public enum class TransportAvailability {
    /** Transport is disabled. */
    DISABLED,

    /** Transport is starting up or reconnecting. */
    STARTING,

    /** Transport is running and ready for use. */
    ACTIVE,

    /** Transport is not available. */
    UNAVAILABLE,

    /** Transport is in an error state. */
    ERROR
}
