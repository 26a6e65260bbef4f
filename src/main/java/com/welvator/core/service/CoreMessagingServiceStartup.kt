package com.welvator.core.service

// A suspend action that does nothing.
internal val performStartup: suspend () -> Unit = {}
