/*
 * Exception that carries a ProtocolError; its message defaults to that error's name.
 */
package com.welvator.core.envelope

class ProtocolException(
    val error: ProtocolError,
    message: String = error.name,
    cause: Throwable? = null,
) : Exception(message, cause)
