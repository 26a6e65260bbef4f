/*
 * Groups the crypto backend, key store, database, BLE and Nostr transports, messaging service,
 * panic-wipe coordinator and coroutine jobs of one running session into a single holder with no
 * behavior of its own.
 */
package com.welvator.app

import com.welvator.app.data.db.WelvaTorDatabase
import com.welvator.app.data.keystore.AndroidKeyStoreManager
import com.welvator.app.data.keystore.AndroidPanicWipeCoordinator
import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.service.CoreMessagingService
import com.welvator.core.transport.Transport
import com.welvator.transport.ble.BleMeshTransport
import com.welvator.transport.nostr.NostrTransport
import kotlinx.coroutines.Job

/**
 * Every property is a read-only val fixed at construction. The class neither starts nor cancels
 * forwarderJobs, and extraTransports defaults to an empty list, so callers with only BLE and Nostr
 * can leave it out.
 */
internal class ActiveAndroidSession(
    val crypto: CryptoBackend,
    val keyStore: AndroidKeyStoreManager,
    val database: WelvaTorDatabase,
    val bleTransport: BleMeshTransport,
    val nostrTransport: NostrTransport,
    val coreService: CoreMessagingService,
    val panicWipeCoordinator: AndroidPanicWipeCoordinator,
    val forwarderJobs: List<Job>,
    val extraTransports: List<Transport> = emptyList(),
)
