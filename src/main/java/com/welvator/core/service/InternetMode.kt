/*
 * Internet modes chosen through setInternetMode; only OFF makes isInternetActive false, and only
 * BRIDGE makes isBridging true.
 */
package com.welvator.core.service

public enum class InternetMode {
    OFF,
    OWN_MESSAGES,
    BRIDGE
}
