/*
 * Names the disclosures that must be accepted before enabling internet or bridge mode.
 */
package com.welvator.core.service

public enum class DisclosureType { INTERNET_FIRST_USE, BRIDGE_OPT_IN }
