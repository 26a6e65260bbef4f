package com.welvator.app.fake

import com.welvator.core.service.ConversationSummary

// Most recent activity first; contacts without activity fall back to the time they were added.
private class LastActivityDescendingComparator : Comparator<ConversationSummary> {
    /**
     * Passing `b` before `a` sorts descending; equal times compare as 0.
     */
    override fun compare(a: ConversationSummary, b: ConversationSummary): Int =
        compareValues(
            b.lastActivityEpochMillis ?: b.contact.addedAtEpochMillis,
            a.lastActivityEpochMillis ?: a.contact.addedAtEpochMillis,
        )
}
