/*
 * Throws ProtocolException carrying the given error when a protocol condition fails.
 */
package com.welvator.core.envelope

fun requireProto(
    condition: Boolean,
    error: ProtocolError,
    message: String = error.name,
) {
    if (!condition) throw ProtocolException(error, message)
}
