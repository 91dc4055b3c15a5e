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
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONObject

fun Location.toNearbyFix() = NearbyFix(
    latitude,
    longitude,
    accuracy.toDouble(),
    elapsedRealtimeNanos / 1_000_000
)

fun locationHeartbeat(location: Location?, available: Boolean): JSONObject {
    val body = JSONObject().put("available", available)
    val now = SystemClock.elapsedRealtime()
    val usable = location?.takeIf { it.hasAccuracy() && it.toNearbyFix().fresh(now) }
    if (usable != null) {
        body.put("lat", usable.latitude)
            .put("lon", usable.longitude)
            .put("accuracy", usable.accuracy)
            .put("location_age_ms", now - usable.elapsedRealtimeNanos / 1_000_000)
    }
    return body
}

/**
 * The helper's side of a nearby call: sends the helper's position with the heartbeat about every
 * second and keeps the reply, so the screen can show the direction and the walking route.
 */
class NearbyHelpService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val manager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }
    private var job: Job? = null
    private var location: Location? = null
    // Keeps the newest fix only; an older one from the other provider is ignored.
    private val listener = LocationListener { fix ->
        if (location.let { it == null || fix.elapsedRealtimeNanos >= it.elapsedRealtimeNanos }) location = fix
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_END) {
            // The loop is cancelled first, so no heartbeat reply can overwrite the ending session.
            job?.cancel(); job = scope.launch {
                session.value = session.value.copy(ready = false, status = "正在结束附近求助…")
                session.value.callId?.let { id ->
                    // A failed end request still stops the session; the server ends the call
                    // itself once the heartbeats stop.
                    runCatching { careApi(this@NearbyHelpService).request("/v1/calls/$id/end") }
                }
                finish("附近求助已结束")
            }
            return START_NOT_STICKY
        }
        // A repeated start keeps the session that is running.
        if (job != null) return START_NOT_STICKY
        val callId = intent?.getStringExtra("call_id") ?: session.value.callId
        if (callId == null) {
            finish(""); return START_NOT_STICKY
        }
        try {
            val notifications = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notifications.createNotificationChannel(
                NotificationChannel("nearby-help", "附近求助", NotificationManager.IMPORTANCE_LOW)
                    .apply { setSound(null, null) },
            )
            val open = PendingIntent.getActivity(
                this, 301, Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val note = NotificationCompat.Builder(this, "nearby-help")
                .setSmallIcon(R.drawable.ic_help)
                .setContentTitle("附近求助进行中")
                .setContentText("正在与求助者共享位置 · 点击返回 Help").setContentIntent(open).setOngoing(true)
                .setSilent(true).build()
            ServiceCompat.startForeground(
                this, 301, note,
                if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0,
            )
            // Each provider is wrapped separately, so a missing or disabled one does not block the
            // other. The last known fix seeds the first heartbeat if it is still fresh.
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach {
                runCatching { manager.requestLocationUpdates(it, 1000, 0f, listener, Looper.getMainLooper()) }
                runCatching { manager.getLastKnownLocation(it) }.getOrNull()?.let(listener::onLocationChanged)
            }
            session.value = NearbySessionState(callId, running = true, status = "正在连接附近求助…")
            job = scope.launch {
                val api = careApi(this@NearbyHelpService)
                while (isActive) {
                    try {
                        val started = SystemClock.elapsedRealtime()
                        val snapshot = api.request("/v1/heartbeat", body = locationHeartbeat(location, true))
                        val call = snapshot.optJSONObject("call")?.takeIf { it.optString("id") == callId }
                        // The server ended the call, or no longer reports it, so the session is over.
                        if (call == null || call.optString("state") == "ended") {
                            finish(endText(call?.optString("reason").orEmpty())); break
                        }
                        val own = location?.toNearbyFix()
                        val now = SystemClock.elapsedRealtime()
                        // fromCall gives a fix only for a connected nearby call.
                        val ready = own?.fresh(now) == true && NearbyFix.fromCall(call, started)?.fresh(now) == true
                        session.value = session.value.copy(
                            ready = ready, snapshot = snapshot, responseStartedAt = started, ownFix = own,
                            status = if (ready) "已连接 · 双方位置已更新" else "正在等待双方的新定位…",
                        )
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        session.value = session.value.copy(ready = false, status = careError(error))
                        if (isSessionRejection(error)) {
                            finish(careError(error)); break
                        }
                    }
                    delay(1000)
                }
            }
        } catch (error: Exception) {
            finish(careError(error))
        }
        return START_NOT_STICKY
    }

    /** Not running any more comes first, so waiting callers go on while the service stops. */
    private fun finish(status: String) {
        session.value = NearbySessionState(status = status); stopSelf()
    }

    override fun onBind(intent: Intent?) = null
    override fun onDestroy() {
        job?.cancel(); manager.removeUpdates(listener); location = null; scope.cancel()
        if (session.value.running) session.value = NearbySessionState()
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "com.example.nvihelp.action.NEARBY_START"
        private const val ACTION_END = "com.example.nvihelp.action.NEARBY_END"
        private val session = MutableStateFlow(NearbySessionState())
        val state: StateFlow<NearbySessionState> = session.asStateFlow()

        fun start(context: Context, callId: String) = ContextCompat.startForegroundService(
            context,
            Intent(context, NearbyHelpService::class.java).setAction(ACTION_START).putExtra("call_id", callId),
        )

        /** Delivered after any start still queued, so a session that is just starting ends too. */
        fun end(context: Context) {
            context.startService(Intent(context, NearbyHelpService::class.java).setAction(ACTION_END))
        }
    }
}
