/*
 * Names which physical link, if any, carries traffic to the LoRa radio.
 */
package com.welvator.transport.lora

enum class LoraLinkMedium {
    NONE,
    BLUETOOTH_LE,
    USB_OTG,
}
