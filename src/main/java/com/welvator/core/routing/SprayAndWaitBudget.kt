/*
 * Tracks per-message copy budgets: registration sets a count, each relay handoff gives away half,
 * and delivery removes the entry.
 */
package com.welvator.core.routing

import com.welvator.core.store.Bytes

class SprayAndWaitBudget(
    private val initialCopies: Int = 6,
) {
    private val copiesRemaining = mutableMapOf<Bytes, Int>()

    fun registerMessage(msgId: Bytes, copies: Int = initialCopies) {
        require(copies >= 1) { "Copy budget must be >= 1" }
        copiesRemaining[msgId] = copies
    }

    fun remainingCopies(msgId: Bytes): Int = copiesRemaining[msgId] ?: 0

    fun allocateForRelayHandoff(msgId: Bytes): Int {
        val current = copiesRemaining[msgId] ?: 0
        if (current <= 1) return 0
        // The floor of half is given away, so 7 copies gives 3 and keeps 4; at 1 or fewer copies,
        // nothing is given.
        val give = current / 2
        copiesRemaining[msgId] = current - give
        return give
    }

    fun markDelivered(msgId: Bytes) {
        copiesRemaining.remove(msgId)
    }
}
