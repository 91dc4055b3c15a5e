package com.example.nvihelp

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.media.Ringtone
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.lifecycleScope
import com.example.nvi.voice.ForegroundVoiceShortcut
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    val api = Api()
    var poll: Job? = null
    var foreground = false
    var camera: Job? = null
    var endedId: String? = null
    var requestKey: String? = null
    var requestTarget: HelpRequestTarget? = null
    var requestConsent: ConfirmedHelpRequest? = null
    private var ringtone: Ringtone? = null
    private lateinit var resumeNavigation: ActivityResultLauncher<Intent>
    private lateinit var returnShortcut: ForegroundVoiceShortcut
    private var retryVideoCallId: String? = null
    private var mediaId: String? = null
    private var returningToNavigation = false
    private var awaitingVoicePermissions = false
    private var voicePreflight: Job? = null
    private var confirmedVoiceRequest: ConfirmedHelpRequest? = null
    private var mainCameraVideo: MainCameraVideo? = null
    private var videoRecovery: RecoveringCallVideo? = null
    private var cameraOwnerPrepared = false
    var cameraOwnerCleanup: Job? = null

    /**
     * Returns the existing cleanup job when nothing is prepared, so repeated calls never start a
     * second release.
     */
    fun releasePreparedCamera(): Job? {
        if (!cameraOwnerPrepared) return cameraOwnerCleanup
        // Cleared before launching so a concurrent call returns this job instead of releasing
        // again; the new job is handed the previous one.
        cameraOwnerPrepared = false
        val previous = cameraOwnerCleanup
        return lifecycleScope.launch { releaseCameraOwner(previous, this@MainActivity) }
            .also { cameraOwnerCleanup = it }
    }

    private fun finishMedia() {
        retryVideoCallId = null
        videoRecovery?.stop()
        videoRecovery = null
        mainCameraVideo?.stop()
        mainCameraVideo = null
        releasePreparedCamera()
        setVideoState(null); setRemoteVideoReady(false)
        camera?.cancel(); rtc?.close(); rtc = null
        mediaId = null; ringtone?.stop()
    }

    private fun finishCall(message: String = "求助已结束"): Job? {
        // While the nearby service runs, it owns ending the call; returning null skips the end
        // request and announcement.
        if (NearbyHelpService.state.value.running) {
            NearbyHelpService.end(this)
            return null
        }
        val active = state.optJSONObject("call")?.takeIf {
            it.optString("state") in listOf("ringing", "connected")
        }
        // Only a ringing or connected call from state counts; the media call id takes precedence.
        val id = mediaId ?: active?.optString("id")
        if (id != null) endedId = id
        finishMedia()
        return id?.let { callId ->
            lifecycleScope.launch { runCatching { api.request("/v1/calls/$callId/end") } }
                .also { announce("$message${if (pausedNavigation) "。可按恢复导航返回" else ""}") }
        }
    }

    fun returnToNavigation() {
        // Re-entry guard; only navigationReturnFailed resets it.
        if (returningToNavigation) return
        returningToNavigation = true
        setBusy(true); returnShortcut.block(true); cancelHelpEntry()
        confirmedVoiceRequest = null; awaitingVoicePermissions = false
        voicePreflight?.cancel(); voicePreflight = null
        requestKey = null; requestTarget = null; requestConsent = null
        poll?.cancel(); poll = null
        val endCall = finishCall("求助已结束，正在恢复导航")
        setStatus("正在释放相机并恢复导航…")
        lifecycleScope.launch {
            try {
                // Give up on releasing the camera after 15 seconds.
                val released = withTimeoutOrNull(15_000) { releaseCameraForReturn(endCall, this@MainActivity) } ?: false
                // A timeout yields null, treated the same as a failed release.
                if (!released) return@launch navigationReturnFailed("求助清理尚未完成，请稍后重试返回导航")
                camera = null
                // The resume activity is launched only while this activity is in the foreground.
                if (!foreground) return@launch navigationReturnFailed("返回操作已暂停，请回到 Help 后重试")
                // Each attempt carries a fresh request id and a monotonic elapsed-realtime
                // timestamp rather than wall-clock time.
                resumeNavigation.launch(Intent("com.example.nvidashboard.action.RESUME_NAVIGATION").setComponent(ComponentName("com.example.nvidashboard", "com.example.nvidashboard.ResumeNavigationActivity")).putExtra("request_id", UUID.randomUUID().toString()).putExtra("requested_elapsed_ms", SystemClock.elapsedRealtime()))
            } catch (error: CancellationException) {
                // Rethrown so cancelling the coroutine is not reported as a failed return.
                throw error
            } catch (_: ActivityNotFoundException) {
                navigationReturnFailed("请先安装支持自动恢复导航的新版 NVI main")
            } catch (_: Exception) {
                navigationReturnFailed("无法恢复导航，请稍后重试")
            }
        }
    }

    private fun receiveNavigationReturn(intent: Intent) {
        val issuedAt = intent.getStringExtra("com.example.nvihelp.internal.navigation_return_ticket") ?: return
        // Removed so the same intent cannot deliver the ticket twice.
        intent.removeExtra("com.example.nvihelp.internal.navigation_return_ticket")
        pendingNavigationReturn = NavigationReturnRequests.inbox.take(issuedAt, SystemClock.elapsedRealtime())
    }

    private var pendingNavigationReturn = false
    /**
     * Undoes the busy and shortcut block set on entry and restarts the polling that was cancelled.
     */
    private fun navigationReturnFailed(message: String) { returningToNavigation = false; setBusy(false); returnShortcut.block(false); announce(message); startPolling() }

    /** True while a return to navigation is in progress; further return requests are ignored meanwhile. */
    internal val isReturningToNavigation get() = returningToNavigation

    /** Clears the stored navigation pause and voice navigation stop. */
    private fun clearNavigationPause() {
        pausedNavigation = false; setVoiceNavigationStopped(false)
        // commit() writes synchronously, so the cleared flags are stored before this returns.
        settings.edit().putBoolean("navigation_paused", false).putBoolean("voice_navigation_stopped", false).commit()
    }
    /**
     * The stored pause is kept while returning to navigation, so it survives the hand-off.
     */
    suspend fun releaseForNavigation() { finishCall(); awaitNearbyEnd(); camera?.join(); cameraOwnerCleanup?.join(); camera = null; if (!returningToNavigation) clearNavigationPause() }
    /**
     * Checks every 50 ms with no timeout.
     */
    suspend fun awaitNearbyEnd() { while (NearbyHelpService.state.value.running) delay(50) }
}
