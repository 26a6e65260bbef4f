/*
 * Holds a raw public and private key pair as byte arrays.
 */
package com.welvator.core.crypto

class KeyPairBytes(
    val publicKey: ByteArray,
    val privateKey: ByteArray
)
