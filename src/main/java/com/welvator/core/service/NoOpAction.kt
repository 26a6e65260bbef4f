package com.welvator.core.service

// A suspend action that does nothing.
internal val noOpAction: suspend () -> Unit = {}
