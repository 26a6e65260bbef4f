package com.welvator.app

/**
 * Its invoke returns at once and touches no database or core service.
 */
internal class StartupWipeNoOp {
    suspend operator fun invoke() {
        // Nothing to tear down for the startup wipe.
    }
}
