package com.welvator.app

// Runs a plain callback where a suspend function is expected.
internal suspend fun invokeAsSuspend(
    callback: () -> Any?,
) {
    // The callback's return value is discarded, and any exception it throws reaches the caller.
    callback()
}
