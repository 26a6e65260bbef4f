/*
 * Lists the possible results of handling an inbound message; every case is a singleton object
 * except Dropped, which carries a free-text reason.
 */
package com.welvator.core.routing

sealed interface InboundOutcome {
    data object RelayedForwardCompat : InboundOutcome
    data object DeliveredLocally : InboundOutcome

    data object ReceiptConfirmed : InboundOutcome

    data object Duplicate : InboundOutcome
    data object ConflictFlagged : InboundOutcome
    data object NotForLocalNode : InboundOutcome
    data object PartialBuffered : InboundOutcome
    data class Dropped(val reason: String) : InboundOutcome
}
