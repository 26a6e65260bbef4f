/*
 * Lists the states a chat message can show, from queued through sent and delivered to failed or
 * expired, with the transport and time where one applies.
 */
package com.welvator.core.service

public sealed interface DeliveryState {
    public data object Queued : DeliveryState
    /**
     * Used for an outbound queued message while internet mode is OFF and no BLE peer is connected.
     */
    public data object WaitingInternetOff : DeliveryState
    public data class Sent(val transport: TransportKind, val sentAtEpochMillis: Long) : DeliveryState
    public data class SentUnconfirmed(val transport: TransportKind, val sentAtEpochMillis: Long) : DeliveryState
    public data class Delivered(val transport: TransportKind, val deliveredAtEpochMillis: Long) : DeliveryState
    public data class Failed(val reason: MessageFailureReason) : DeliveryState
    public data class Expired(val expiredAtEpochMillis: Long) : DeliveryState
}
