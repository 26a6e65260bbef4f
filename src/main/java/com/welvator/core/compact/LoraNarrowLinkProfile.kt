/*
 * Sizes LoRa traffic: it splits an encrypted blob through WireFrameCodec with a 3-hop ttl and
 * 168-byte fragment payloads, lowers the ttl bound for relayed frames, and checks a region's
 * hourly duty-cycle budget before a send.
 */
package com.welvator.core.compact

import com.welvator.core.envelope.WireFrameCodec
import com.welvator.core.store.Bytes

object LoraNarrowLinkProfile {
    const val LORA_MAX_FRAME_BYTES = 200
    const val LORA_MAX_HOPS = 3
    const val LORA_FRAG_PAYLOAD_BYTES = 168

    fun fragmentForLora(
        msgId: Bytes,
        msgType: Int,
        relayExpirySec: Long,
        encryptedBlob: ByteArray
    ): List<ByteArray> {
        return WireFrameCodec.fragmentEncryptedBlob(
            msgId = msgId,
            msgType = msgType,
            relayExpirySec = relayExpirySec,
            encryptedBlob = encryptedBlob,
            ttl = LORA_MAX_HOPS,
            fragPayloadSize = LORA_FRAG_PAYLOAD_BYTES
        )
    }

    fun clampTtlForLoraRelay(frame: ByteArray): ByteArray? {
        // Relayed frames use a bound of LORA_MAX_HOPS - 1 (2) hops; null when the ttl is spent.
        return WireFrameCodec.decrementTtlForRelay(frame, LORA_MAX_HOPS - 1)
    }

    fun allowsAirtime(
        region: LoraRegionProfile,
        usedAirtimeInHourMs: Long,
        nextPacketAirtimeMs: Long
    ): Boolean {
        // Hourly budget in ms. IN_865 and EU_868 at 1.0% give 0.01 * 3,600,000 = 36,000 ms, and
        // US_915 at 10.0% gives 360,000 ms.
        val maxHourMs = ((region.maxDutyCyclePercent / 100.0) * 3_600_000.0).toLong()
        // The check is inclusive, so a packet that fills the budget exactly is still allowed.
        return usedAirtimeInHourMs + nextPacketAirtimeMs <= maxHourMs
    }
}
