package com.welvator.core.service

/**
 * Lifecycle of a wipe operation.
 */
public sealed interface WipeState {

    /** No wipe in progress. */
    public data object Idle : WipeState

    /** Wipe in progress. */
    public data object Wiping : WipeState

    /** Wipe completed successfully. */
    public data object Completed : WipeState

    /**
     * Wipe was attempted but failed.
     *
     * @property reason Description of the failure.
     */
    public data class Failed(val reason: String) : WipeState
}
