package com.welvator.app.service

/**
 * Chosen by BatteryDutyCyclePolicy.evaluate, which tests charging, then critical battery, then the
 * bridging threshold.
 */
enum class DutyCycleTier {
    /** Wall charging — max scan density + third-party bridging enabled. */
    PERFORMANCE,

    /** Battery good and not in user low-power mode — normal mesh participation. */
    BALANCED,

    /** Reduced scan duty; background relay stays on, third-party bridging only while charging. */
    POWER_SAVER,

    /** Below critical %, unplugged — bridging and background relay off. */
    CRITICAL_CONSERVE,
}
