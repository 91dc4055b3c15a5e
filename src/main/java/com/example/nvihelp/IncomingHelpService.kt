package com.example.nvihelp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Keeps an available helper reachable while MainActivity is not visible: the heartbeat goes on,
 * and a ringing offer becomes a notification that opens the app.
 */
class IncomingHelpService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val manager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }
    private var job: Job? = null
    private var location: Location? = null
    private val listener = LocationListener { location = it }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // updateReceiving starts this on every state refresh, so a running loop is left as it is.
        if (job != null) return START_NOT_STICKY
        try {
            require(NotificationManagerCompat.from(this).areNotificationsEnabled()) { "请允许通知，以便在后台收到求助" }
            // Saved by updateReceiving; only a nearby helper shares a position.
            val nearby = getSharedPreferences("help_settings", MODE_PRIVATE).getBoolean("receiver_nearby", false)
            val notifications = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notifications.createNotificationChannel(
                NotificationChannel("incoming-service", "后台接听", NotificationManager.IMPORTANCE_LOW)
                    .apply { setSound(null, null) },
            )
            notifications.createNotificationChannel(
                NotificationChannel("incoming-offers", "新的求助", NotificationManager.IMPORTANCE_HIGH),
            )
            val open = PendingIntent.getActivity(
                this, 401, Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val note = NotificationCompat.Builder(this, "incoming-service")
                .setSmallIcon(R.drawable.ic_help)
                .setContentTitle("后台接听服务运行中")
                .setContentText("点击打开 Help · 关闭后台接听即可停止").setContentIntent(open).setOngoing(true)
                .setSilent(true).build()
            val type = if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or
                (if (nearby) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0) else 0
            ServiceCompat.startForeground(this, 401, note, type)
            if (nearby) listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach {
                runCatching { manager.requestLocationUpdates(it, 3000, 0f, listener, Looper.getMainLooper()) }
            }
            running = true
            job = scope.launch {
                val api = careApi(this@IncomingHelpService)
                var shown: String? = null
                while (isActive) {
                    // While MainActivity is visible, its own poll keeps the helper available and rings.
                    if (!visible) try {
                        val id = IncomingOfferGate.pendingId(
                            api.request("/v1/heartbeat", body = locationHeartbeat(location, true)), true,
                        )
                        // An offer is posted once, not again on every pass that still finds it.
                        if (id != null && id != shown) notifications.notify(
                            402,
                            NotificationCompat.Builder(this@IncomingHelpService, "incoming-offers")
                                .setSmallIcon(R.drawable.ic_help).setContentTitle("收到新的求助")
                                .setContentText("点击打开 Help 接听或拒绝")
                                .setCategory(NotificationCompat.CATEGORY_CALL)
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setContentIntent(open).setAutoCancel(true).build(),
                        )
                        shown = id
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        // A failed pass is retried on the next one.
                    }
                    delay(3000)
                }
            }
        } catch (error: Exception) {
            failure = (error as? IllegalArgumentException)?.message ?: "后台接听服务无法启动，请检查通知权限和系统后台限制"
            running = false; stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?) = null
    override fun onDestroy() {
        running = false; job?.cancel(); manager.removeUpdates(listener); location = null
        scope.cancel(); super.onDestroy()
    }

    companion object {
        @Volatile
        var running = false
            private set
        @Volatile
        var failure: String? = null
            private set
        @Volatile
        private var visible = false

        /** After a failure nothing is started again until retry() clears it. */
        fun start(context: Context) {
            if (failure == null) ContextCompat.startForegroundService(context, Intent(context, IncomingHelpService::class.java))
        }

        fun stop(context: Context) {
            running = false; context.stopService(Intent(context, IncomingHelpService::class.java))
        }

        fun setActivityVisible(visible: Boolean) {
            this.visible = visible
        }

        fun retry() {
            failure = null
        }
    }
}
