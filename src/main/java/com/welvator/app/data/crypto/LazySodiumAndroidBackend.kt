/*
 * Implements the CryptoBackend operations by handing each one to libsodium through the injected
 * LazySodiumAndroid instance, which is the only state the class holds. Each method allocates
 * output buffers of fixed size, and libsodium fills them. Hashing, key derivation, signing and
 * encryption turn a false native result into an IllegalStateException through check. X25519
 * agreement and AEAD decryption return null on failure instead. Ed25519 private keys stay as
 * 32-byte seeds, so signing rebuilds the 64-byte libsodium secret key on every call and zeroes it
 * afterwards.
 */
package com.welvator.app.data.crypto

import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.crypto.KeyPairBytes
import com.welvator.core.crypto.ProtocolCrypto
import java.security.MessageDigest

/**
 * libsodium-backed [CryptoBackend] for JVM/Android (libsodium.so via lazysodium-android).
 *
 * [x25519ScalarMult] returns null when libsodium fails or the shared secret is all zero.
 */
class LazySodiumAndroidBackend(
  private val sodium: LazySodiumAndroid = LazySodiumAndroid(SodiumAndroid()),
) : CryptoBackend {

  override fun randomBytes(size: Int): ByteArray = sodium.randomBytesBuf(size)

  override fun sha256(data: ByteArray): ByteArray {
    val out = ByteArray(32)
    // check throws IllegalStateException when libsodium reports failure, so callers never receive
    // an unfilled 32-byte buffer.
    check(sodium.cryptoHashSha256(out, data, data.size.toLong())) { "crypto_hash_sha256 failed" }
    return out
  }

  override fun hmacSha256(key32: ByteArray, message: ByteArray): ByteArray {
    // A wrong key length fails here with IllegalArgumentException before the native call is made.
    require(key32.size == 32) { "HMAC-SHA256 key must be 32 bytes" }
    val out = ByteArray(32)
    check(sodium.cryptoAuthHMACSha256(out, message, message.size.toLong(), key32)) { "crypto_auth_hmacsha256 failed" }
    return out
  }

  override fun ed25519GenerateKeyPair(): KeyPairBytes {
    // The returned private key is the seed itself, not libsodium's 64-byte expanded secret key.
    val seed = randomBytes(32)
    return KeyPairBytes(publicKey = ed25519PublicFromSeed(seed), privateKey = seed)
  }

  override fun ed25519PublicFromSeed(seed32: ByteArray): ByteArray {
    val pk = ByteArray(32)
    val sk = ByteArray(64)
    // The finally block wipes the expanded secret key even when check throws, and only the public
    // half leaves the method.
    try {
      check(sodium.cryptoSignSeedKeypair(pk, sk, seed32)) { "crypto_sign_seed_keypair failed" }
    } finally {
      sk.fill(0)
    }
    return pk
  }

  override fun ed25519SignDetached(message: ByteArray, seed32: ByteArray): ByteArray {
    val pk = ByteArray(32)
    val sk = ByteArray(64)
    val sig = ByteArray(64)
    try {
      // The secret key is rebuilt from the seed on every call, so signing costs one extra key
      // expansion.
      check(sodium.cryptoSignSeedKeypair(pk, sk, seed32)) { "crypto_sign_seed_keypair failed" }
      check(sodium.cryptoSignDetached(sig, message, message.size.toLong(), sk)) { "crypto_sign_detached failed" }
    } finally {
      sk.fill(0)
    }
    return sig
  }

  override fun ed25519VerifyDetached(signature64: ByteArray, message: ByteArray, publicKey32: ByteArray): Boolean {
    // Wrong lengths return false without reaching libsodium.
    if (signature64.size != 64 || publicKey32.size != 32) return false
    return sodium.cryptoSignVerifyDetached(signature64, message, message.size, publicKey32)
  }

  override fun x25519GenerateKeyPair(): KeyPairBytes {
    val sk = randomBytes(32)
    return KeyPairBytes(publicKey = x25519PublicFromPrivate(sk), privateKey = sk)
  }

  override fun x25519PublicFromPrivate(privateKey32: ByteArray): ByteArray {
    val pk = ByteArray(32)
    // Multiplies the scalar by the curve base point to get the public key.
    check(sodium.cryptoScalarMultBase(pk, privateKey32)) { "crypto_scalarmult_base failed" }
    return pk
  }

  override fun x25519ScalarMult(privateKey32: ByteArray, peerPublicKey32: ByteArray): ByteArray? {
    val shared = ByteArray(32)
    val ok = sodium.cryptoScalarMult(
      shared,
      privateKey32,
      peerPublicKey32,
    )
    // Reject failures and all-zero (low-order) shared secrets.
    if (ok && !ProtocolCrypto.isAllZero(shared)) return shared
    // Wipe the buffer on the failure path before it is discarded.
    shared.fill(0)
    return null
  }

  override fun xChaCha20Poly1305Encrypt(
    key32: ByteArray,
    nonce24: ByteArray,
    plaintext: ByteArray,
    aad: ByteArray,
  ): ByteArray {
    // The output holds the ciphertext followed by the tag, for example 10 plaintext bytes give 26
    // output bytes.
    val ct = ByteArray(plaintext.size + AEAD_TAG_BYTES)
    val ok = sodium.cryptoAeadXChaCha20Poly1305IetfEncrypt(
      ct,
      null,
      plaintext,
      plaintext.size.toLong(),
      aad,
      aad.size.toLong(),
      null,
      nonce24,
      key32,
    )
    check(ok) { "crypto_aead_xchacha20poly1305_ietf_encrypt failed" }
    return ct
  }

  override fun xChaCha20Poly1305Decrypt(
    key32: ByteArray,
    nonce24: ByteArray,
    ciphertextAndTag: ByteArray,
    aad: ByteArray,
  ): ByteArray? {
    // Input shorter than a tag cannot be valid, and returning early avoids a negative array size,
    // for example 10 - 16 = -6.
    if (ciphertextAndTag.size < AEAD_TAG_BYTES) return null
    val pt = ByteArray(ciphertextAndTag.size - AEAD_TAG_BYTES)
    val ok = sodium.cryptoAeadXChaCha20Poly1305IetfDecrypt(
      pt,
      null,
      null,
      ciphertextAndTag,
      ciphertextAndTag.size.toLong(),
      aad,
      aad.size.toLong(),
      nonce24,
      key32,
    )
    // A tag mismatch from a wrong key, nonce, AAD or tampered data gives null, not an exception.
    return if (ok) pt else null
  }

  override fun chaCha20Poly1305Encrypt(
    key32: ByteArray,
    nonce12: ByteArray,
    plaintext: ByteArray,
    aad: ByteArray,
  ): ByteArray {
    // This matches the XChaCha20 variant but uses the 12-byte IETF nonce.
    val ct = ByteArray(plaintext.size + AEAD_TAG_BYTES)
    val ok = sodium.cryptoAeadChaCha20Poly1305IetfEncrypt(
      ct,
      null,
      plaintext,
      plaintext.size.toLong(),
      aad,
      aad.size.toLong(),
      null,
      nonce12,
      key32,
    )
    check(ok) { "crypto_aead_chacha20poly1305_ietf_encrypt failed" }
    return ct
  }

  override fun chaCha20Poly1305Decrypt(
    key32: ByteArray,
    nonce12: ByteArray,
    ciphertextAndTag: ByteArray,
    aad: ByteArray,
  ): ByteArray? {
    // This is the same length guard as the XChaCha20 decrypt.
    if (ciphertextAndTag.size < AEAD_TAG_BYTES) return null
    val pt = ByteArray(ciphertextAndTag.size - AEAD_TAG_BYTES)
    val ok = sodium.cryptoAeadChaCha20Poly1305IetfDecrypt(
      pt,
      null,
      null,
      ciphertextAndTag,
      ciphertextAndTag.size.toLong(),
      aad,
      aad.size.toLong(),
      nonce12,
      key32,
    )
    return if (ok) pt else null
  }

  override fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean =
    MessageDigest.isEqual(a, b)

  private companion object {
    // This is the Poly1305 tag length, shared by both AEAD constructions.
    const val AEAD_TAG_BYTES: Int = 16
  }
}
