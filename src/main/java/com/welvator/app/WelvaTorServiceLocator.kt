/*
 * Holds the process-wide MessagingService, starting with a seeded fake. initializeRealRuntime
 * replaces it once with the Android runtime, unless a test service has been installed. The typed
 * accessors cast the current service and yield null for other implementations. The methods that
 * change it are synchronized so the service and its two flags change together, and the volatile
 * fields let unsynchronized readers see the latest values.
 */
package com.welvator.app

import android.content.Context
import com.welvator.app.fake.FakeMessagingService
import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.service.MessagingService

object WelvaTorServiceLocator {
    @Volatile
    var service: MessagingService = FakeMessagingService(seedDemoData = true)

    @Volatile
    private var initializedRealRuntime = false

    @Volatile
    private var overriddenForTests = false

    val fakeServiceOrNull: FakeMessagingService?
        get() = service as? FakeMessagingService

    val androidServiceOrNull: AndroidWelvaTorService?
        get() = service as? AndroidWelvaTorService

    val activeCryptoOrNull: CryptoBackend?
        get() = androidServiceOrNull?.activeCryptoOrNull

    @Synchronized
    fun initializeRealRuntime(context: Context): MessagingService {
        // A test override blocks the swap, and any later call just returns the service already
        // installed.
        if (!initializedRealRuntime && !overriddenForTests) {
            // Passes the application context so the runtime does not hold on to an activity.
            service = AndroidWelvaTorService(context.applicationContext)
            initializedRealRuntime = true
        }
        return service
    }

    fun applySatelliteSlowLink(isSlowLink: Boolean) {
        androidServiceOrNull?.applySatelliteSlowLink(isSlowLink)
    }

    @Synchronized
    fun setServiceForTests(testService: MessagingService) {
        service = testService
        // This flag stops initializeRealRuntime from replacing the test service.
        overriddenForTests = true
        initializedRealRuntime = false
    }

    @Synchronized
    fun resetToFakeForTests(seedDemoData: Boolean = true) {
        service = FakeMessagingService(seedDemoData = seedDemoData)
        // Clearing both flags lets the next initializeRealRuntime install the real runtime again.
        overriddenForTests = false
        initializedRealRuntime = false
    }
}
