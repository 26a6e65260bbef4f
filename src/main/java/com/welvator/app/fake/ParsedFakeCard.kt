/*
 * Fields that parseContactCardPayload reads from a valid contact card.
 */
package com.welvator.app.fake

internal data class ParsedFakeCard(
    val displayName: String,
    val ed25519Hex: String,
    val x25519Hex: String,
)
