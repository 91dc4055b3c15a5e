package com.example.nvihelp

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.util.Log
import android.content.ActivityNotFoundException
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.example.nvi.voice.ForegroundVoiceShortcut
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    companion object {
        private const val TAG = "NviHelpEntry"
        private const val KEY_LOCATION_ASKED = "help_location_asked"
    }

    private var tts: TextToSpeech? = null
    private var ttsReady = false
    private var unspoken: String? = null
    var foreground = false
    private var mediaId: String? = null
    private var retryVideoCallId: String? = null
    private var mainCameraVideo: MainCameraVideo? = null
    private var videoRecovery: RecoveringCallVideo? = null
    private val stateRefreshGate = StateRefreshGate()
    private val helpEntryAnnouncement = HelpEntryAnnouncement()
    private var helpEntryWatchdog: Job? = null
    private var ttsFailed = false
    private var pendingLocationHelp = false
    private var pendingLocationConsent: ConfirmedHelpRequest? = null
    var camera: Job? = null
    var cameraOwnerCleanup: Job? = null
    private var cameraOwnerPrepared = false
    private var handoffInProgress = false
    var requestConsent: ConfirmedHelpRequest? = null
    var requestKey: String? = null
    var requestSubmitting = false
    var requestTarget: HelpRequestTarget? = null
    private lateinit var returnShortcut: ForegroundVoiceShortcut
    private var returningToNavigation = false

    private var pendingLocationStartedAt = 0L
    private val locationPermission: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Each pending field is cleared before startHelp runs again, so the re-entered call
            // starts from a clean slate. startHelp runs only if a request was waiting, and it runs
            // whether or not location was granted.
            val start = pendingLocationHelp
            pendingLocationHelp = false
            val consent = pendingLocationConsent
            pendingLocationConsent = null
            pendingLocationStartedAt = 0L
            if (start) startHelp(consent)
        }
    private val handoff: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handoffInProgress = false
            val key = requestKey
            // Any of these conditions drops the request instead of submitting it: the activity
            // left the foreground, no request exists, navigation is being resumed, or the handoff
            // was not confirmed.
            if (!foreground || key == null || returningToNavigation || result.resultCode != RESULT_OK) {
                requestSubmitting = false
                setBusy(false)
                releasePreparedCamera()
                // When returning to navigation, the request fields are left as they are.
                if (returningToNavigation) return@registerForActivityResult
                if (key != null) {
                    requestKey = null
                    requestTarget = null
                    requestConsent = null
                }
                setStatus("")
                return@registerForActivityResult
            }
            submitRequest()
        }
    private val retryCameraHandoff: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handoffInProgress = false
            val key = retryVideoCallId
            retryVideoCallId = null
            // A changed mediaId means the call ended or was replaced during the handoff, so the
            // retry counts as failed.
            if (!foreground || key == null || mediaId != key || returningToNavigation || result.resultCode != RESULT_OK) {
                setVideoState(CallVideoState.MAIN_REQUIRED)
                releasePreparedCamera()
            }
        }

    private fun speakHelpEntry() {
        if (!foreground || !helpEntryAnnouncement.pending) return
        setStatus("正在跳转帮助")
        // Only one watchdog runs at a time. It polls every 100 ms and releases the entry itself if
        // the announcement never completes.
        if (helpEntryWatchdog?.isActive != true) {
            helpEntryWatchdog = lifecycleScope.launch {
                while (isActive && helpEntryAnnouncement.pending) {
                    if (helpEntryAnnouncement.timeout(SystemClock.elapsedRealtime())) {
                        tts?.stop()
                        helpEntryReleased(HelpEntryAnnouncement.Outcome.TIMED_OUT)
                        break
                    }
                    delay(100L)
                }
            }
        }
        if (ttsFailed) {
            completeHelpEntry(
                helpEntryAnnouncement.utteranceId,
                HelpEntryAnnouncement.Outcome.ENGINE_FAILED
            )
            return
        }
        if (!ttsReady) return
        // A null result means the utterance was already handed out, so the phrase is never spoken
        // twice for one entry.
        val id = helpEntryAnnouncement.takeUtterance() ?: return
        val result = runCatching { tts?.speak("正在跳转帮助", TextToSpeech.QUEUE_FLUSH, null, id) }.getOrNull()
        if (result != TextToSpeech.SUCCESS) {
            completeHelpEntry(id, HelpEntryAnnouncement.Outcome.ENGINE_FAILED)
        }
    }

    fun completeHelpEntry(id: String?, outcome: HelpEntryAnnouncement.Outcome) {
        // finish rejects an unknown or already-finished id, so a late engine callback after a
        // timeout or cancel cannot release the entry a second time.
        if (id == null || !helpEntryAnnouncement.finish(id, outcome)) return
        helpEntryWatchdog?.cancel()
        helpEntryWatchdog = null
        helpEntryReleased(outcome)
    }

    private fun helpEntryReleased(outcome: HelpEntryAnnouncement.Outcome) {
        Log.i(TAG, "announcement_result=$outcome")
        unspoken = null
        if (foreground) beginConfirmedVoiceHelp()
    }

    private fun cancelHelpEntry() {
        val wasPending = helpEntryAnnouncement.pending
        helpEntryAnnouncement.cancel()
        helpEntryWatchdog?.cancel()
        helpEntryWatchdog = null
        // Speech is stopped only when an announcement was pending, so unrelated speech is left
        // alone.
        if (!wasPending) return
        tts?.stop()
        unspoken = null
        Log.i(TAG, "announcement_result=CANCELLED")
    }

    private fun startHelp(confirmed: ConfirmedHelpRequest? = null) {
        // Requests are ignored while one is in flight, navigation is resuming, or the entry
        // announcement is still pending.
        if (getBusy() || returningToNavigation || helpEntryAnnouncement.pending) return
        returnShortcut.suspendSession()
        val target = HelpRequestTarget.from(getState())
        val consentProblem = confirmedHelpProblem(getState())
        if (consentProblem != null || target == null) { announce(errorText(ApiException(consentProblem ?: "help_preferences_unavailable"))); return }
        if (confirmed != null && !confirmed.fresh(SystemClock.elapsedRealtime())) { announce(errorText(ApiException("voice_help_expired"))); return }
        val needsLocation = target.requiresLocation
        if (!ensureCallPermissions(needsLocation)) return
        // Location is requested at most once. The flag is saved before the prompt, so the
        // startHelp call from the permission callback skips this branch instead of prompting
        // again.
        if (!needsLocation && !getLocationAllowed() && !getSettings().getBoolean(KEY_LOCATION_ASKED, false)) {
            getSettings().edit().putBoolean(KEY_LOCATION_ASKED, true).apply()
            pendingLocationHelp = true
            pendingLocationConsent = confirmed
            pendingLocationStartedAt = SystemClock.elapsedRealtime()
            locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            return
        }
        if (!trustedMainCamera(this)) { announce("请先安装配套的 NVI main"); return }
        if (confirmed != null) announce(target.arrivalAnnouncement)
        // A confirmed voice request keeps its own id as the key. Otherwise a fresh UUID is used.
        requestKey = confirmed?.id ?: UUID.randomUUID().toString()
        requestTarget = target
        requestConsent = confirmed
        stateRefreshGate.mutationStarted()
        setBusy(true)
        handoffInProgress = true
        // The key is captured so the coroutine can tell whether a newer request replaced this one
        // while it waited.
        val key = requestKey
        lifecycleScope.launch {
            // Wait for any earlier camera owner cleanup before handing off.
            cameraOwnerCleanup?.join()
            if (!foreground || requestKey != key || returningToNavigation) {
                handoffInProgress = false
                setBusy(false)
                // Shared fields are cleared only if they still belong to this request.
                if (requestKey == key) {
                    requestKey = null
                    requestTarget = null
                    requestConsent = null
                }
                return@launch
            }
            try {
                // This is set before launching, so the result callback knows whether a camera was
                // prepared.
                cameraOwnerPrepared = target.mayUseVideo
                handoff.launch(
                    Intent()
                        .setComponent(ComponentName("com.example.nvidashboard", "com.example.nvidashboard.HelpHandoffActivity"))
                        .putExtra("share_camera", target.mayUseVideo)
                )
            } catch (_: ActivityNotFoundException) {
                setBusy(false)
                handoffInProgress = false
                releasePreparedCamera()
                requestKey = null
                requestTarget = null
                requestConsent = null
                announce("请先安装支持求助的导航 App")
            }
        }
    }

    private fun retryVideo() {
        val id = mediaId ?: return
        if (!foreground || handoffInProgress || returningToNavigation || getRtc() == null || getState().optJSONObject("user")?.optBoolean("requester") != true) return
        if (!trustedMainCamera(this)) { setVideoState(CallVideoState.MAIN_REQUIRED); return }
        retryVideoCallId = id
        handoffInProgress = true
        // The current video and camera job are torn down first so the main camera can be handed
        // over.
        videoRecovery?.stop()
        videoRecovery = null
        mainCameraVideo?.stop()
        mainCameraVideo = null
        camera?.cancel()
        setVideoState(CallVideoState.STARTING)
        lifecycleScope.launch {
            // Wait for the cancelled camera job to actually finish, not just be cancelled.
            camera?.join()
            cameraOwnerCleanup?.join()
            if (!foreground || mediaId != id || returningToNavigation) { handoffInProgress = false; retryVideoCallId = null; return@launch }
            try {
                cameraOwnerPrepared = true
                retryCameraHandoff.launch(Intent().setComponent(ComponentName("com.example.nvidashboard", "com.example.nvidashboard.HelpHandoffActivity")).putExtra("share_camera", true))
            } catch (_: ActivityNotFoundException) {
                handoffInProgress = false
                retryVideoCallId = null
                releasePreparedCamera()
                setVideoState(CallVideoState.MAIN_REQUIRED)
            }
        }
    }

    private fun submitRequest() {
        val key = requestKey ?: return
        val target = requestTarget ?: return
        val consent = requestConsent
        // This guard prevents a second submission while one is running.
        if (!foreground || requestSubmitting) return
        requestSubmitting = true
        lifecycleScope.launch { submitRequestBody(key, consent, this@MainActivity, target) }
    }

}
