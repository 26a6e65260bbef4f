/*
 * Controls public amateur-radio traffic through a state flow. Callers start in receive-only mode,
 * can unlock transmit by giving a normalized callsign and confirming a licence, and stop returns
 * to receive-only. Outbound frames must pass three checks in order before a copy goes to the
 * modem: an encrypted-content check, the state's canTransmit gate and a size bound. Inbound raw
 * frames go to the public codec, with any thrown error captured in a Result.
 */
package com.welvator.transport.radio

import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.publicmode.AmateurRadioPublicCodec
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Amateur-radio public-mode adapter.
 */
class RadioPublicAudioAdapter(private val modem: AcousticRadioModem) {

    /**
     * Each change replaces the whole value via copy, so collectors see every transition as a new
     * snapshot.
     */
    private val _state = MutableStateFlow(PublicRadioModeState())
    val state: StateFlow<PublicRadioModeState> = _state.asStateFlow()

    fun startReceiveOnly() {
        // This keeps any stored licensedCallsign but clears the transmit grant, so
        // enableLicensedTransmit must succeed again before a frame can be sent.
        _state.value = _state.value.copy(isActive = true, receiveOnly = true, transmitAuthorized = false)
    }

    fun stop() {
        _state.value = _state.value.copy(isActive = false, receiveOnly = true, transmitAuthorized = false)
    }

    /** Licensed-transmit gate enforced by callsign requirement and explicit user confirmation. */
    fun enableLicensedTransmit(callsign: String, confirmedAmateurLicence: Boolean): Boolean {
        // Normalizing first means " ab1cd " is validated and stored as "AB1CD".
        val normalized = callsign.trim().uppercase()
        val valid = confirmedAmateurLicence && PublicRadioModeState.isValidCallsign(normalized)
        // On a failed check the state is left untouched, so an earlier grant is not revoked by a
        // later invalid attempt.
        if (valid) {
            _state.value = _state.value.copy(
                isActive = true,
                receiveOnly = false,
                licensedCallsign = normalized,
                transmitAuthorized = true
            )
        }
        return valid
    }

    /** Transmit ONLY public-mode-signed frames (type 0x80). */
    suspend fun transmitPublicSigned(frame: PublicRadioFrame): RadioTransmitResult {
        val current = _state.value
        // Reject by public flag and type, and also catch encrypted v1 envelopes
        // even if an upstream caller accidentally sets `isEncryptedPayload=false`.
        val looksEncryptedV1 = isEncryptedWelvaTorV1Envelope(frame.signedPlaintextBytes)
        // This runs before the mode gate, so an encrypted frame is reported as forbidden even
        // while receive-only.
        if (frame.isEncryptedPayload || frame.msgTypeByte != PUBLIC_SIGNED_MSG_TYPE || looksEncryptedV1) {
            return RadioTransmitResult.Rejected("Encrypted payloads are forbidden in public amateur-radio mode")
        }
        if (!current.canTransmit) {
            return RadioTransmitResult.Rejected("Radio adapter is in receive-only mode or missing licensed callsign")
        }
        // The size check comes after authorization: with the limit of 340, a 340-byte frame passes
        // and a 341-byte or empty frame is rejected.
        if (frame.signedPlaintextBytes.isEmpty() || frame.signedPlaintextBytes.size > MAX_PUBLIC_FRAME_BYTES) {
            return RadioTransmitResult.Rejected("Public radio frame must be 1..$MAX_PUBLIC_FRAME_BYTES bytes")
        }

        // The modem gets its own copy, so later changes to either array do not affect the other.
        val sent = modem.modulatePublicFrame(frame.signedPlaintextBytes.copyOf())
        return if (sent) RadioTransmitResult.TransmittedPublicSigned
        else RadioTransmitResult.Rejected("Acoustic modem failed to transmit")
    }

    /**
     * Errors thrown by decodeAndVerify become a failed Result instead of propagating, and adapter
     * state is neither read nor changed.
     */
    fun decodeAndVerifyInbound(crypto: CryptoBackend, rawFrame: ByteArray) =
        runCatching { AmateurRadioPublicCodec.decodeAndVerify(crypto, rawFrame) }

    // Encrypted v1 envelope: header byte 32 followed by message type 1 or 2.
    private fun isEncryptedWelvaTorV1Envelope(raw: ByteArray): Boolean {
        // Bytes are masked to 0..255, and inputs shorter than three bytes get -1, which never
        // matches, so they are not treated as encrypted here.
        val hasHeader = raw.size >= 3
        val protoVer = if (hasHeader) (raw[1].toInt() and 0xFF) else -1
        val msgType = if (hasHeader) (raw[2].toInt() and 0xFF) else -1
        return protoVer == 32 &&
            (msgType == 1 || msgType == 2)
    }

    companion object {
        const val MAX_PUBLIC_FRAME_BYTES = 340
        /**
         * Bound to the codec's constant so the outbound type check uses the same value the codec
         * defines.
         */
        const val PUBLIC_SIGNED_MSG_TYPE = AmateurRadioPublicCodec.PUBLIC_MSG_TYPE
        const val TRANSPORT_ID = "radio-audio"
    }
}
