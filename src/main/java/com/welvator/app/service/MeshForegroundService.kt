/*
 * Runs the mesh as a foreground service and keeps one ongoing status notification in step with the
 * mesh runtime from WelvaTorServiceLocator. Callers send start or stop intents through the
 * companion helpers. The notification's Turn off action sends ACTION_DISABLE_INTERNET back into
 * onStartCommand. While the service lives, one coroutine redraws the notification whenever
 * internet consent or mesh status changes. A second coroutine runs queue and timer upkeep on a
 * fixed tick. All of this work shares serviceScope, which onDestroy cancels before removing the
 * notification.
 */
package com.welvator.app.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.welvator.app.MainActivity
import com.welvator.app.WelvaTorServiceLocator
import com.welvator.core.service.InternetConsentState
import com.welvator.core.service.MeshStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine

/**
 * Foreground service that keeps the mesh alive.
 */
class MeshForegroundService : Service() {
    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the others, such as
     * the observer or the maintenance loop.
     */
    private val serviceScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The runtime must exist before observeServiceState below reads
        // WelvaTorServiceLocator.service.
        WelvaTorServiceLocator.initializeRealRuntime(applicationContext)
        ensureNotificationChannel(this)
        observeServiceState()
    }

    /**
     * Any action other than stop or disable falls through to the foreground start. That includes
     * ACTION_START and a null intent, which is what a sticky restart delivers.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                // The notification is removed before stopSelf, so it does not stay on screen after
                // the service ends.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_DISABLE_INTERNET -> {
                // This only asks the runtime to turn internet off and does not call
                // startForeground again. The observer then redraws the notification when consent
                // changes.
                serviceScope.launch {
                    WelvaTorServiceLocator.service.disableInternetImmediately()
                }
                return START_STICKY
            }
        }
        return startConnectedDeviceForeground()
    }

    override fun onDestroy() {
        serviceScope.cancel()
        // The observer posts the status with notify, so it outlives the foreground state unless it
        // is cancelled here, after the observer has stopped.
        getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
        super.onDestroy()
    }

    @SuppressLint("ForegroundServiceType")
    private fun startConnectedDeviceForeground(): Int {
        val omniService = WelvaTorServiceLocator.service
        val notification = buildStatusNotification(
            context = this,
            consent = omniService.internetConsent.value,
            meshStatus = omniService.meshStatus.value,
        )
        // FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE exists only from API 29 (Q). Older releases get
        // 0 here.
        val serviceType =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            } else {
                0
            }

        // If the platform refuses the foreground start with a SecurityException, the service stops
        // itself and asks not to be restarted. The mesh runtime is started only after
        // startForeground succeeds.
        return try {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                serviceType,
            )
            // This runs on every start command that reaches this method, not just the first one.
            serviceScope.launch { omniService.start() }
            START_STICKY
        } catch (_: SecurityException) {
            stopSelf()
            START_NOT_STICKY
        }
    }

    private fun observeServiceState() {
        val omniService = WelvaTorServiceLocator.service
        serviceScope.launch {
            // combine emits once both flows have produced a value, then again on every later
            // change to either one. Each emission rebuilds the whole notification.
            combine(
                omniService.internetConsent,
                omniService.meshStatus,
            ) { consent, meshStatus ->
                consent to meshStatus
            }.collect { (consent, meshStatus) ->
                val manager = getSystemService(NotificationManager::class.java)
                // The same NOTIFICATION_ID as startForeground is used, so this replaces the
                // foreground notification instead of adding a second one.
                manager?.notify(
                    NOTIFICATION_ID,
                    buildStatusNotification(this@MeshForegroundService, consent, meshStatus),
                )
            }
        }
        // The first maintenance pass runs only after one full 10-second delay. A tick is skipped
        // whenever androidServiceOrNull is null.
        serviceScope.launch(Dispatchers.Default) {
            while (isActive) {
                delay(MAINTENANCE_TICK_MS)
                WelvaTorServiceLocator.androidServiceOrNull?.processDueQueueAndTimers()
            }
        }
    }

    companion object {
        const val ACTION_START = "com.welvator.app.service.ACTION_START"
        const val ACTION_STOP = "com.welvator.app.service.ACTION_STOP"
        const val ACTION_DISABLE_INTERNET = "com.welvator.app.service.ACTION_DISABLE_INTERNET"
        const val NOTIFICATION_ID = 2001
        const val CHANNEL_ID = "welvator_mesh_status"
        private const val MAINTENANCE_TICK_MS = 10_000L
        private const val INTERNET_ALERT_RED_ARGB = 0xFFB9_1C1C.toInt()

        /**
         * startForegroundService requires the service to call startForeground soon afterwards.
         * ACTION_START does this by reaching the default branch of onStartCommand.
         */
        fun start(context: Context) {
            val intent =
                Intent(context, MeshForegroundService::class.java).apply {
                    action = ACTION_START
                }
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            context.startService(
                Intent(context, MeshForegroundService::class.java).apply {
                    action = ACTION_STOP
                },
            )
        }

        /**
         * Returns early when the channel already exists. Changes to its name, description or
         * importance here therefore never reach devices that already created it.
         */
        fun ensureNotificationChannel(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            if (manager.getNotificationChannel(CHANNEL_ID) != null) return
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Sasayaki Status",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = "Shows whether Sasayaki is offline or in Internet Mode."
                    setShowBadge(false)
                },
            )
        }

        fun buildStatusNotification(
            context: Context,
            consent: InternetConsentState,
            meshStatus: MeshStatus,
        ): Notification {
            // Request codes 0 and 1 keep this activity intent and the disable intent as separate
            // PendingIntents. FLAG_UPDATE_CURRENT refreshes an existing one in place.
            val openAppIntent =
                PendingIntent.getActivity(
                    context,
                    0,
                    Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(openAppIntent)

            // In internet mode the notification is colorized red and carries a Turn off action,
            // and meshStatus is not shown. Otherwise it shows only the BLE peer count.
            if (consent.isInternetActive) {
                val disableIntent =
                    PendingIntent.getService(
                        context,
                        1,
                        Intent(context, MeshForegroundService::class.java).apply {
                            action = ACTION_DISABLE_INTERNET
                        },
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                val body =
                    if (consent.isBridging) {
                        "Messages may travel over the internet • BRIDGING for others"
                    } else {
                        "Messages may travel over the internet"
                    }
                builder
                    .setContentTitle("Internet mode ON")
                    .setContentText(body)
                    .setColor(INTERNET_ALERT_RED_ARGB)
                    .setColorized(true)
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Turn off", disableIntent)
            } else {
                builder
                    .setContentTitle("Mesh running")
                    .setContentText("Bluetooth mesh: ${meshStatus.blePeerCount} peers")
            }

            return builder.build()
        }
    }
}
