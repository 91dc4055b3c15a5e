/*
 * Runs a foreground service that, while a trip id is stored in the "care" preferences, gathers GPS
 * and network fixes and every five seconds pushes the trip's destination, navigation state, route
 * and a fresh position to the backend. Each pass also fetches server state, publishes it, and
 * posts its events as notifications. Trip endings are first queued in preferences by queueEnd and
 * sent later by flushEnds at the top of each pass, so an end survives failed requests. A
 * preference listener reacts when the trip id is cleared: it stops location updates and swaps the
 * ongoing notification's text.
 */
package com.example.nvihelp

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

class CareService : Service() {
    /**
     * The loop and the location listener both run on the main thread, so location, lastRoute and
     * job are only touched from that thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val prefs by lazy { getSharedPreferences("care", MODE_PRIVATE) }
    private val manager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }
    private var job : Job? = null
    /**
     * Holds the latest fix from either provider; whichever reports last wins, with no comparison
     * of accuracy.
     */
    private var location : Location? = null
    private val listener = LocationListener { location = it }

    /**
     * Keeps the last non-empty route from mainSnapshot, so a snapshot that briefly lacks a route
     * still sends the previous one.
     */
    private var lastRoute = JSONArray()
    override fun onCreate() {
        super.onCreate()
        // The listener is registered for the service's whole life and unregistered in onDestroy.
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // "stop" queues an "ended" end and turns the notifications flag off but does not stop
        // here. If the loop is running it flushes the end and then calls stopSelf, because no trip
        // and no notifications flag remain.
        if (intent?.action == "stop") {
            queueEnd(this, "ended"); prefs.edit().putBoolean("notifications", false).apply()
        }
        if (intent?.action == "share") {
            // "share" drops the current loop and location requests so the setup below runs again
            // with the location foreground type and fresh provider requests.
            job?.cancel(); job = null; manager.removeUpdates(listener)
        }
        // Repeated start commands while the loop runs do nothing more, so only one loop exists.
        if (job != null) return START_NOT_STICKY
        try {
            // Whether location is shared is decided once, here, from the presence of a trip id.
            val sharing = prefs.getString("trip", "").orEmpty().isNotEmpty()
            if (sharing && ContextCompat.checkSelfPermission(
                    this, Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Setup errors are caught at the bottom of this method; their message goes into
                // status and the service stops itself.
                throw IllegalArgumentException("需要精确定位权限才能分享行程")
            }
            if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                throw IllegalArgumentException("请允许通知，以便显示分享状态和停止入口")
            }
            val notifications = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Both channels are silenced: the ongoing one at low importance, the event one at
            // default importance.
            notifications.createNotificationChannel(
                NotificationChannel(
                    "care-service", "出行关怀与预约服务", NotificationManager.IMPORTANCE_LOW
                ).apply { setSound(null, null) },
            )
            notifications.createNotificationChannel(
                NotificationChannel("care-events", "行程与预约提醒", NotificationManager.IMPORTANCE_DEFAULT).apply { setSound(null, null) },
            )
            val open = PendingIntent.getActivity(
                this, 201, Intent(this, CareActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Targets this service with the "stop" action handled at the top of onStartCommand.
            val stop = PendingIntent.getService(
                this,
                202,
                Intent(this, CareService::class.java).setAction("stop"),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val note = NotificationCompat.Builder(this, "care-service")
                .setSmallIcon(R.drawable.ic_help)
                .setContentTitle(
                    if (sharing) "正在分享出行位置" else "行程与预约提醒已开启"
                ).setContentText("点击管理 · 电脑后端须保持在线").setContentIntent(open).setOngoing(true)
                .setSilent(true)
                .addAction(0, "结束分享并停止提醒", stop).build()
            // Example: sharing on API 34 ORs the special-use and location types; not sharing on
            // API 33 gives 0.
            val type = (if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0) or (if (sharing && Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0)
            // Id 201 is reused by preferenceListener, which replaces this notification's text
            // while the service stays in the foreground.
            ServiceCompat.startForeground(this, 201, note, type)
            if (sharing) {
                // Requests run every 3000 ms with no minimum distance. runCatching keeps a failing
                // provider from blocking the other. A cached last-known fix seeds location at
                // once, and the network fix overrides the GPS one because it is read second.
                listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach {
                    runCatching {
                        manager.requestLocationUpdates(
                            it, 3000, 0f, listener, Looper.getMainLooper()
                        )
                    }
                    runCatching { manager.getLastKnownLocation(it) }.getOrNull()?.let { fix ->
                        location = fix
                    }
                }
            }
            // Set before the loop starts and cleared in onDestroy.
            running = true
            // Poll loop: push the trip state (if sharing), then fetch and deliver server state every 5 s.
            job = scope.launch {
                val api = careApi(this@CareService)
                while (isActive) {
                    try {
                        // Runs first so a queued end is sent before any new PUT. If it throws, the
                        // rest of this pass is skipped and retried after the delay.
                        flushEnds(this@CareService, api)
                        val id = prefs.getString("trip", "").orEmpty()
                        if (id.isNotEmpty()) {
                            val nav = runCatching { mainSnapshot(this@CareService) }.getOrNull()
                            // A changed cancel_epoch queues a "cancelled" end. continue skips the
                            // delay, so the next pass flushes that end at once.
                            if (nav != null && nav.optLong("cancel_epoch") != prefs.getLong("cancel_epoch", 0)) {
                                queueEnd(this@CareService, "cancelled"); continue
                            }
                            nav?.optJSONArray("route")?.takeIf { it.length() > 0 }?.let { lastRoute = it }
                            // An empty route clears lastRoute only when not paused. Example:
                            // paused with an empty route keeps the previous route.
                            if (nav?.optBoolean("paused") == false && nav.optJSONArray("route")?.length() == 0) lastRoute = JSONArray()
                            // The destination comes from the snapshot when not blank, else from
                            // prefs. The navigation state is "help" when paused, "navigating" when
                            // a snapshot exists, and "paused" when none could be read.
                            val body = JSONObject()
                                .put("destination", nav?.optString("destination")?.takeIf { it.isNotBlank() } ?: prefs.getString("destination", "行程"))
                                .put("navigation", if (nav?.optBoolean("paused") == true) "help" else if (nav != null) "navigating" else "paused")
                                .put("route", lastRoute)
                            location?.let {
                                // Age in ms from elapsed-realtime clocks. Example: a fix taken 12
                                // s ago gives 12_000 and is sent; 31_000 or a negative age is
                                // dropped. accuracy > 0 excludes fixes without an accuracy value.
                                val age =
                                    (SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos) / 1_000_000
                                if (age in 0..30_000 && it.accuracy > 0) body.put(
                                    "position",
                                    JSONObject().put("lat", it.latitude).put("lon", it.longitude)
                                        .put("accuracy", it.accuracy)
                                        .put("age_ms", age).put("system", "WGS84")
                                )
                                // Ask the dashboard provider for the distance to the destination and notify once per trip when close.
                                if (age in 0..30_000 && it.accuracy > 0 && it.accuracy <= 30f && !prefs.getBoolean(
                                        "arrival_$id", false
                                    )
                                ) {
                                    // A failing provider call or bad JSON is swallowed. A missing
                                    // "metres" defaults to infinity, so no notification follows.
                                    runCatching {
                                        val args = Bundle().apply {
                                            putDouble("lat", it.latitude)
                                            putDouble("lon", it.longitude)
                                        }
                                        val metres = JSONObject(
                                            contentResolver.call(
                                                navigationBridge, "destination_distance", null, args
                                            )?.getString("json") ?: "{}"
                                        ).optDouble("metres", Double.POSITIVE_INFINITY)
                                        if (metres < 30) {
                                            val open = PendingIntent.getActivity(
                                                this@CareService,
                                                204,
                                                Intent(this@CareService, CareActivity::class.java),
                                                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                                            )
                                            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(
                                                204, NotificationCompat.Builder(
                                                    this@CareService, "care-events"
                                                ).setSmallIcon(R.drawable.ic_help).setContentTitle(
                                                    "接近目的地了吗？"
                                                ).setContentText("请确认是否已到达；位置分享仍在继续")
                                                    .setContentIntent(open).setAutoCancel(true)
                                                    .setSilent(true).build()
                                            )
                                            // The arrival flag is keyed by trip id and set only
                                            // after notifying, so each trip id alerts at most
                                            // once.
                                            prefs.edit().putBoolean("arrival_$id", true).apply()
                                        }
                                    }
                                }
                            }
                            api.request("/v1/care/trips/$id", "PUT", body)
                        }
                        // State is fetched on every pass, even without a trip, so appointment
                        // events still arrive.
                        val state = api.request("/v1/care/state", "GET")
                        snapshot.value = state
                        deliverEvents(this@CareService, api, state)
                        status.value =
                            "已连接 · ${SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(Date())}"
                        // The service ends only when there is neither a trip nor the notifications
                        // flag. "stop" sets the flag false.
                        if (prefs.getString("trip", "").orEmpty()
                                .isEmpty() && !prefs.getBoolean("notifications", false)
                        ) {
                            stopSelf(); break
                        }
                    } catch (error: CancellationException) {
                        // Rethrown so cancelling the job ends the loop instead of being reported
                        // as a connection error.
                        throw error
                    } catch (error: Exception) {
                        status.value = careError(error)
                        // Removing the trip id fires preferenceListener, which stops location
                        // sharing.
                        if (error is ApiException && error.code == "trip_ended") prefs.edit()
                            .remove("trip").apply()
                        if (error is ApiException && error.code in listOf(
                                "login_expired", "login_required"
                            )
                        ) {
                            // Login errors stop the service rather than retrying every five
                            // seconds.
                            stopSelf(); break
                        }
                    }
                    // The delay is also where cancellation of the job takes effect between passes.
                    delay(5000)
                }
            }
        } catch (error: Exception) {
            // Errors thrown during setup, before the loop starts, land here.
            status.value = careError(error); stopSelf()
        }
        return START_NOT_STICKY
    }

    /**
     * This initializer runs when the service object is constructed, before onCreate registers it,
     * so the registration never sees null. Only a trip id that was removed or emptied triggers it;
     * every other key is ignored.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "trip" && prefs.getString("trip", "").isNullOrEmpty()) {
            // Cancels the arrival notification 204 and overwrites ongoing notification 201, which
            // keeps the service in the foreground with the new text.
            manager.removeUpdates(listener); location = null; lastRoute = JSONArray()
            val notifications = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notifications.cancel(204)
            val open = PendingIntent.getActivity(
                this,
                201,
                Intent(this, CareActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            notifications.notify(
                201,
                NotificationCompat.Builder(this, "care-service").setSmallIcon(R.drawable.ic_help)
                    .setContentTitle(
                        "本机位置分享已停止"
                    ).setContentText("点击查看结束提交状态与预约提醒").setContentIntent(open)
                    .setOngoing(true).setSilent(true).build(),
            )
        }
    }

    override fun onBind(intent: Intent?) = null
    override fun onDestroy() {
        // Teardown resets shared state. snapshot goes back to an empty object so observers stop
        // showing the last server state.
        running = false; job?.cancel(); prefs.unregisterOnSharedPreferenceChangeListener(
            preferenceListener
        ); manager.removeUpdates(listener); location = null; lastRoute = JSONArray()
        snapshot.value = JSONObject(); scope.cancel(); super.onDestroy()
    }


    companion object {
        /**
         * status holds the text shown to observers, and snapshot the last server state. Both
         * outlive any single service instance.
         */
        val status = MutableStateFlow("")
        val snapshot = MutableStateFlow(JSONObject())
        @Volatile
        var running = false
            private set

        /**
         * Without sharing, the intent has no action, so a service whose loop is already running
         * just returns.
         */
        fun start(context: Context, sharing: Boolean = false) = ContextCompat.startForegroundService(
            context, Intent(context, CareService::class.java).apply {
                if (sharing) {
                    action = "share"
                }
            })

        /**
         * Returns early when notifications are disabled, so no events are acknowledged on that
         * pass.
         */
        suspend fun deliverEvents(context: Context, api: Api, data: JSONObject) {
            val manager =
                context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            if (!NotificationManagerCompat.from(
                    context
                ).areNotificationsEnabled()
            ) {
                return
            }
            // Re-creating an existing channel does not change its importance, so this call is
            // harmless when the service already made the channel.
            manager.createNotificationChannel(
                NotificationChannel(
                    "care-events", "行程与预约提醒", NotificationManager.IMPORTANCE_DEFAULT
                ).apply { setSound(null, null) },
            )
            for (item in data.optJSONArray("events")?.objects().orEmpty()) {
                // The event id's hashCode serves as both request code and notification id, so
                // reposting the same event replaces its notification.
                val eventId = item.getString("id")
                val open = PendingIntent.getActivity(
                    context,
                    eventId.hashCode(),
                    Intent(context, CareActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                manager.notify(
                    eventId.hashCode(),
                    NotificationCompat.Builder(
                        context, "care-events"
                    ).setSmallIcon(R.drawable.ic_help).setContentTitle("NVI Help")
                        .setContentText(item.getString("text")).setStyle(
                            NotificationCompat.BigTextStyle().bigText(item.getString("text"))
                        ).setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                        .setContentIntent(open).setAutoCancel(true).setSilent(true).build(),
                )
                // Acknowledges only after posting. A failing ack throws out of the loop, leaving
                // later events for the next pass.
                api.request("/v1/care/events/$eventId/ack")
            }
        }

        /**
         * Needs a current trip id; with none it does nothing. The owner is stored for flushEnds'
         * account check.
         */
        fun queueEnd(context: Context, state: String) {
            val prefs = context.getSharedPreferences("care", MODE_PRIVATE); val id =
                prefs.getString("trip", "").orEmpty()
            if (id.isNotEmpty()) prefs.edit()
                .putString(
                    "pending_end",
                    JSONObject().put("id", id).put("state", state)
                        .put("owner", prefs.getString("owner", "")).toString()
                ).remove("trip").commit()
        }

        /**
         * Returns at once when nothing is queued. Otherwise it checks that the signed-in user id
         * matches the stored owner; on a mismatch it throws and the end stays queued.
         */
        suspend fun flushEnds(context: Context, api: Api) {
            val prefs = context.getSharedPreferences("care", MODE_PRIVATE)
            val value = prefs.getString("pending_end", null) ?: return; val item =
                JSONObject(value); if (api.request("/v1/care/state", "GET").getJSONObject("user")
                    .getString("id") != item.getString("owner")
            ) throw IllegalArgumentException("请用原求助者账号完成待提交的结束分享")
            api.request(
                "/v1/care/trips/${item.getString("id")}/end",
                body = JSONObject().put("state", item.getString("state"))
            )
            // Removed only after the end request succeeds, so a failed request is retried on the
            // next pass.
            prefs.edit().remove("pending_end").apply()
        }
    }
}
