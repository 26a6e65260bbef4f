package com.welvator.app.data

import com.welvator.app.data.db.WelvaTorDatabase
import com.welvator.app.data.keystore.AndroidKeyStoreManager
import com.welvator.app.data.keystore.AndroidPanicWipeCoordinator
import com.welvator.app.data.store.RoomContactStore
import com.welvator.app.data.store.RoomMessageStore
import com.welvator.app.data.store.RoomQueueStore
import com.welvator.app.data.store.RoomSeenCache
import com.welvator.app.data.store.RoomSettingsStore
import com.welvator.core.service.CoreMessagingService
import com.welvator.transport.nostr.NostrTransport

/**
 * Bundle of the data-layer components built on an opened [WelvaTorDatabase].
 */
class WelvaTorAndroidDataLayer(
    val database: WelvaTorDatabase,
    val keyStore: AndroidKeyStoreManager,
    val messageStore: RoomMessageStore,
    val queueStore: RoomQueueStore,
    val seenCache: RoomSeenCache,
    val contactStore: RoomContactStore,
    val settingsStore: RoomSettingsStore,
    val nostrTransport: NostrTransport,
    val panicWipeCoordinator: AndroidPanicWipeCoordinator,
    val messagingService: CoreMessagingService,
    /** True when this launch recovered an interrupted panic wipe. */
    val recoveredInterruptedWipe: Boolean,
)
