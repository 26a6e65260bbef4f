/*
 * Checks that the mesh permission helper lists the three Bluetooth runtime permissions (scan,
 * advertise, connect) while none is granted, and an empty list once Robolectric's shadow
 * application grants them. The comparison is list equality, so the helper must return them in
 * exactly this order.
 */
package com.welvator.app.service

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WelvaTorPermissionsTest {
    @Test
    fun listsTheBluetoothPermissionsUntilTheyAreGranted() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val bluetooth = listOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT
        )
        assertEquals(bluetooth, WelvaTorPermissions.missingMeshPermissions(app))
        shadowOf(app).grantPermissions(*bluetooth.toTypedArray())
        assertEquals(emptyList<String>(), WelvaTorPermissions.missingMeshPermissions(app))
    }
}
