package com.example.nvihelp

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    internal val api = Api()
    private val stateRefreshGate = StateRefreshGate()
    private val helpEntryAnnouncement = HelpEntryAnnouncement()
    private var locationManager: LocationManager? = null
    private var tts: TextToSpeech? = null
    private var ringtone: Ringtone? = null
    private var poll: Job? = null
    private var location: Location? = null
    private var endedId: String? = null
    private var mediaId: String? = null
    private var connectionProblem: String? = null
    private var lastSuccess = 0L
    private var ttsReady = false
    private var unspoken: String? = null
    private var foreground = false
    private var returningToNavigation = false
    private val locationListener = LocationListener { current ->
        location = current
    }
    private fun announce(text: String, queue: Int = TextToSpeech.QUEUE_FLUSH) {
        status = text
        // The status text always updates, but speech is skipped while in the background, while rtc
        // is set, or while NearbyHelpService runs.
        if (!foreground || rtc != null || NearbyHelpService.state.value.running) return
        // Text is held back so it does not cut off the pending help-entry announcement. Only the
        // latest text is kept.
        if (helpEntryAnnouncement.pending) {
            unspoken = text
            return
        }
        // Until TTS is ready, only the most recent text waits in unspoken.
        if (ttsReady) tts?.speak(text, queue, null, "help-status")
        else unspoken = text
    }
    @SuppressLint("MissingPermission")
    private fun startLocation() {
        locationAllowed = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }
        // A revoked permission clears the stale fix and stops updates even when in the background,
        // because this runs before the foreground check.
        if (!locationAllowed) {
            location = null
            locationManager?.removeUpdates(locationListener)
        }
        if (!foreground || NearbyHelpService.state.value.running || !locationAllowed) return
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Each provider is wrapped separately, so one that is missing or disabled does not stop
        // the other. The last known fix seeds location at once.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
            runCatching { locationManager?.requestLocationUpdates(provider, 1_000, 0f, locationListener, Looper.getMainLooper()) }
            runCatching { locationManager?.getLastKnownLocation(provider) }.getOrNull()?.let(locationListener::onLocationChanged)
        }
    }

    private suspend fun heartbeat(isAvailable: Boolean = available): JSONObject {
        // Taken before any requester heartbeat, so the interval given to refreshPreparedLocation
        // includes that IO call.
        val preparedAt = SystemClock.elapsedRealtime()
        // Availability is reported only while in the foreground.
        val heartbeat = locationHeartbeat(location, isAvailable && foreground)
        // A requester with a ringing or connected call also reports its position on the IO dispatcher.
        if (state.optJSONObject("user")?.optBoolean("requester") == true &&
            state.optJSONObject("call")?.optString("state") in listOf("ringing", "connected")
        ) {
            withContext(Dispatchers.IO) { requesterHeartbeat(api, heartbeat) }
        }
        val started = SystemClock.elapsedRealtime()
        return api.request("/v1/heartbeat", onLocalPayloadReady = {
            refreshPreparedLocation(heartbeat, preparedAt, SystemClock.elapsedRealtime())
        }).put("_local_request_started_ms", started)
    }
    private fun startPolling() {
        // Also stops a second poll loop from starting while one is active.
        if (!loggedIn || !foreground || returningToNavigation || helpEntryAnnouncement.pending || NearbyHelpService.state.value.running || poll?.isActive == true) return
        // Reset so the 8 s failure window starts now, not from an earlier session.
        lastSuccess = SystemClock.elapsedRealtime()
        poll = lifecycleScope.launch {
            while (isActive && foreground && loggedIn) {
                stateRefreshGate.refresh(
                    shouldSkip = { busy || !foreground || !loggedIn || returningToNavigation },
                    request = pollRequest(api),
                    onSuccess = { newState ->
                        state = newState
                        lastSuccess = SystemClock.elapsedRealtime()
                        if (status == connectionProblem) status = "连接已恢复"
                        connectionProblem = null
                        processState()
                    },
                    onFailure = { error ->
                        if (isSessionRejection(error)) {
                            finishCall("登录已失效")
                            loggedIn = false
                            api.setToken("")
                            vault.save("")
                            restoreRememberedPassword()
                        } else if (SystemClock.elapsedRealtime() - lastSuccess > 8_000) {
                            finishCall("网络连接中断，求助已结束")
                            connectionProblem = errorText(error)
                            status = connectionProblem ?: ""
                        }
                    }
                )
                delay(750)
            }
        }
    }

    private fun updateReceiving() {
        backgroundCalls = settings.getBoolean("background_calls", false)
        val user = state.optJSONObject("user")
        if (loggedIn && foreground && backgroundCalls && available && user != null && !user.optBoolean("requester")) {
            settings.edit().putBoolean("receiver_nearby", user.optBoolean("nearby")).apply()
            runCatching { IncomingHelpService.start(this) }.onFailure {
                status = "后台接听未启动，请检查通知权限和系统后台限制"
            }
        } else if (!backgroundCalls || !available || !loggedIn) IncomingHelpService.stop(this)
    }
    private fun processState() {
        if (returningToNavigation) return
        updateReceiving()
        val call = state.optJSONObject("call")
        // endedId stops a call that has already ended from being rejoined or announced again.
        if (call?.optString("state") == "connected" && call.getString("id") != endedId) joinCall(call)
        else if (call?.optString("state") == "ended" && call.getString("id") != endedId) {
            endedId = call.getString("id"); finishMedia(); announce(endText(call.optString("reason")) + if (pausedNavigation) "。可按恢复导航返回" else "")
        }
        // Rings only while offers exist and no media is active. The ringtone is created once, and
        // play is skipped while it is already playing, so each poll does not restart it.
        if ((state.optJSONArray("offers")?.length() ?: 0) > 0 && mediaId == null && ringtoneEnabled) {
            if (ringtone == null) ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            if (ringtone?.isPlaying != true) ringtone?.play()
        } else ringtone?.stop()
    }

    private fun syncPasswordForm() {
        password = passwordForm.password
        rememberPassword = passwordForm.remember
    }

    private fun restoreRememberedPassword() {
        passwordForm.restore(endpoint, username)
        syncPasswordForm()
    }

    private fun changeLoginContext(newEndpoint: String = endpoint, newUsername: String = username) {
        // Login changes are ignored while busy.
        if (busy) return
        endpoint = newEndpoint
        username = newUsername
        passwordForm.contextChanged(endpoint, username)
        syncPasswordForm()
    }

    private fun changeRememberPassword(remember: Boolean) {
        if (busy) return
        try {
            passwordForm.remember = remember
            syncPasswordForm()
        } catch (e: Exception) {
            status = "未能清除已保存的密码，请再试一次"
        }
    }
}
