/*
 * Connects the activity lifecycle to the messaging runtime. onCreate gets the runtime from the
 * service locator, syncs and requests mesh permissions, and hands the service, the permission flag
 * and the alert flow to the Compose UI. NFC contact results come from three routes: the launching
 * intent, later intents in onNewIntent, and foreground tag reading, which is on between onResume
 * and onPause. All of them go through handleNfcContactResult, which imports card URIs and emits a
 * text alert either way. Permissions are rechecked on create, on resume and after each permission
 * dialog; the mesh service and the BLE refresh start only when none are missing.
 */
package com.welvator.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import com.welvator.app.nfc.AndroidNfcContactReader
import com.welvator.app.service.MeshForegroundService
import com.welvator.app.service.WelvaTorPermissions
import com.welvator.app.ui.WelvaTorApp
import com.welvator.core.service.ServiceResult
import com.welvator.transport.nfc.NfcContactResult
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Compose state read inside setContent, so changing it recomposes WelvaTorApp with the new
     * missing-permissions flag.
     */
    private val missingMeshPermissionsState = mutableStateOf(false)
    // Replayed to the screen's collector, which starts after onCreate: an alert for the launch
    // intent's card is not lost.
    private val externalAlerts = MutableSharedFlow<String>(replay = 8)

    /**
     * Registered as a field because the activity result API needs registration before the activity
     * is started; the callback ignores the grant map and rechecks the permissions itself.
     */
    private val meshPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            syncMeshPermissionsAndRadio()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initializeRealRuntime returns the existing service on later calls, so a recreated
        // activity reuses the same runtime.
        val service = WelvaTorServiceLocator.initializeRealRuntime(applicationContext)
        syncMeshPermissionsAndRadio()
        requestMissingMeshPermissions()
        // Handles an NFC intent that launched the activity once the runtime has started (WelvaTorApp
        // starts it too; a second start does nothing); later ones arrive through onNewIntent.
        AndroidNfcContactReader.parseNdefFromIntent(intent)?.let { result ->
            lifecycleScope.launch {
                service.start()
                handleNfcContactResult(result)
            }
        }
        setContent {
            WelvaTorApp(
                service = service,
                fakeService = WelvaTorServiceLocator.fakeServiceOrNull,
                missingMeshPermissions = missingMeshPermissionsState.value,
                onRequestMeshPermissions = ::requestMissingMeshPermissions,
                externalAlerts = externalAlerts,
            )
        }
    }

    override fun onResume() {
        super.onResume()
        syncMeshPermissionsAndRadio()
        // Enabled on every resume and paired with the disable in onPause, so tags are read only
        // while the activity is in the foreground.
        AndroidNfcContactReader.enableForegroundTagReading(this) { result ->
            handleNfcContactResult(result)
        }
    }

    override fun onPause() {
        AndroidNfcContactReader.disableForegroundTagReading(this)
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this NFC intent rather than the
        // one that launched the activity.
        setIntent(intent)
        val result = AndroidNfcContactReader.parseNdefFromIntent(intent)
        if (result != null) {
            handleNfcContactResult(result)
        }
    }

    private fun handleNfcContactResult(result: NfcContactResult) {
        when (result) {
            is NfcContactResult.ContactCardUri -> {
                lifecycleScope.launch {
                    // Reads the locator's current service when the import runs, not the instance
                    // captured in onCreate.
                    when (val imported = WelvaTorServiceLocator.service.importContactCard(result.uri)) {
                        is ServiceResult.Success ->
                            externalAlerts.tryEmit("NFC contact imported: ${imported.value.displayName}")
                        is ServiceResult.Failure ->
                            externalAlerts.tryEmit("NFC import rejected: ${imported.error}")
                    }
                }
            }
            is NfcContactResult.Rejected ->
                externalAlerts.tryEmit("NFC: ${result.reason}")
        }
    }

    private fun requestMissingMeshPermissions() {
        val missing = WelvaTorPermissions.missingMeshPermissions(this)
        // An empty list means everything is granted, so no dialog is shown.
        if (missing.isNotEmpty()) {
            meshPermissionLauncher.launch(missing.toTypedArray())
        }
    }

    private fun syncMeshPermissionsAndRadio() {
        val missing = WelvaTorPermissions.missingMeshPermissions(this)
        missingMeshPermissionsState.value = missing.isNotEmpty()
        if (missing.isEmpty()) {
            // Starting the foreground service may fail; the failure is ignored
            runCatching { MeshForegroundService.start(this) }
            // Null when a fake or test service is installed, so the BLE refresh is then skipped.
            WelvaTorServiceLocator.androidServiceOrNull?.refreshBleRadioAsync()
        }
    }
}
