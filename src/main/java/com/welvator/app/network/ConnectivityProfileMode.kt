package com.welvator.app.network

/** User-selectable profile before OS hardware hints. */
enum class ConnectivityProfileMode {
    /**
     * AUTO_OS follows the OS satellite hint; the FORCE modes ignore it.
     */
    AUTO_OS,
    FORCE_STANDARD,
    FORCE_SATELLITE_SLOW_LINK,
}
