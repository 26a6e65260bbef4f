package com.welvator.core.publicmode

/** Thrown when an encrypted WelvaTor payload reaches the public-mode codec layer. */
class EncryptedPayloadForbiddenInPublicModeException(
    message: String = "Encrypted payloads are strictly forbidden in amateur-radio public mode",
) : SecurityException(message)
