/*
 * Mirrors the core local identity into the service; it ends only by an exception, such as
 * cancellation.
 */
package com.welvator.app

import com.welvator.core.service.CoreMessagingService

internal suspend fun AndroidWelvaTorService.forwardLocalIdentity(core: CoreMessagingService): Nothing {
    core.localIdentity.collect(LocalIdentityCollector(this))
}
