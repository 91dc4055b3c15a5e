package com.example.nvihelp

import android.Manifest
import android.content.Intent
import android.location.LocationListener
import android.location.LocationManager
import android.media.Ringtone
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.lifecycleScope
import com.example.nvi.voice.ForegroundVoiceShortcut
import java.lang.ref.WeakReference
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    val api = Api()

    private lateinit var returnShortcut: ForegroundVoiceShortcut
    private var tts: TextToSpeech? = null
    private var ringtone: Ringtone? = null

    var poll: Job? = null
    var camera: Job? = null
    private var actionJob: Job? = null
    private var ttsReady = false
    private var ttsFailed = false
    private var unspoken: String? = null
    var foreground = false
    private var returningToNavigation = false
    private var handoffInProgress = false
    private var awaitingVoicePermissions = false
    private var pendingNavigationReturn = false
    private var pendingLocationHelp = false
    private var pendingLocationStartedAt = -1L
    private var pendingLocationConsent: ConfirmedHelpRequest? = null
    private var confirmedVoiceRequest: ConfirmedHelpRequest? = null
    private var voicePreflight: Job? = null
    var endedId: String? = null
    var requestKey: String? = null
    var requestSubmitting = false
    var requestTarget: HelpRequestTarget? = null
    var requestConsent: ConfirmedHelpRequest? = null
    private var mainCameraVideo: MainCameraVideo? = null
    private var videoRecovery: RecoveringCallVideo? = null
    var locationManager: LocationManager? = null
    private lateinit var helpEntryAnnouncement: HelpEntryAnnouncement
    lateinit var locationListener: LocationListener
    private lateinit var permissions: ActivityResultLauncher<Array<String>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HelpNetwork.initialize(this)
        returnShortcut = ForegroundVoiceShortcut(
            this,
            "返回导航",
            {
                // The shortcut is only offered while no call, request or speech is in progress.
                val calling = state.optJSONObject("call")
                // A call still reported as ringing or connected counts as idle once its id matches
                // endedId.
                !busy && !returningToNavigation && !handoffInProgress
                    && confirmedVoiceRequest == null
                    && !requestSubmitting
                    && rtc == null
                    && !NearbyHelpService.state.value.running
                    && ((calling?.optString("state") !in listOf("ringing", "connected"))
                        || calling?.optString("id") == endedId)
                    && tts?.isSpeaking != true
                    && ringtone?.isPlaying != true
            },
            ::returnToNavigation,
        )
        // A weak reference lets the destroyed activity be collected.
        HelpCameraOwner.activity = WeakReference(this)
        endpoint = HelpEndpointSettings.read(settings)
        username = settings.getString("username", "").orEmpty()
        ringtoneEnabled = settings.getBoolean("ringtone", true)
        backgroundCalls = settings.getBoolean("background_calls", false)
        available = IncomingHelpService.running
        pausedNavigation = settings.getBoolean("navigation_paused", false)
        voiceNavigationStopped = settings.getBoolean("voice_navigation_stopped", false)
        api.base = endpoint
        api.token = vault.load()
        loggedIn = api.token.isNotEmpty()
        // The remembered password is restored only when no token was loaded.
        if (!loggedIn) restoreRememberedPassword()
        receiveConfirmedVoiceHelp(intent)
        receiveNavigationReturn(intent)
        tts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.language = Locale.SIMPLIFIED_CHINESE
                tts?.setOnUtteranceProgressListener(UtteranceListener(this))
                ttsReady = true
                // A pending help-entry announcement takes priority; in that case the queued status
                // text is dropped, not spoken.
                if (helpEntryAnnouncement.pending) beginConfirmedVoiceHelp()
                else unspoken?.let { tts?.speak(it, TextToSpeech.QUEUE_FLUSH, null, "help-status") }
            } else {
                ttsFailed = true
                completeHelpEntry(
                    helpEntryAnnouncement.utteranceId,
                    HelpEntryAnnouncement.Outcome.ENGINE_FAILED,
                )
            }
            // Cleared after success or failure alike, so queued text is spoken at most once and
            // never after an engine failure.
            unspoken = null
        }
        // Requests confirmed by voice skip the startup permission prompt; confirmedVoiceRequest is
        // set just above from the launch intent.
        if (confirmedVoiceRequest == null) {
            val requested = mutableListOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )
            // POST_NOTIFICATIONS is a runtime permission only from API 33 on.
            if (Build.VERSION.SDK_INT >= 33) requested += Manifest.permission.POST_NOTIFICATIONS
            permissions.launch(requested.toTypedArray())
        }
        lifecycleScope.launch {
            NearbyHelpService.state.collect { nearby = it }
        }
        setContent { HelpTheme { HelpScreen(this) } }
    }

    override fun onResume() {
        super.onResume()
        returnShortcut.onResume()
        // The navigation return is deferred to resume and the flag cleared first, so it runs once.
        if (pendingNavigationReturn) {
            pendingNavigationReturn = false
            returnToNavigation()
        }
    }

    override fun onPause() {
        returnShortcut.onPause()
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        foreground = true
        IncomingHelpService.setActivityVisible(true)
        startLocation()
        lifecycleScope.launch {
            val context = withContext(Dispatchers.IO) { previewNavigation() }
            val fix = withContext(Dispatchers.IO) { fixMap() }
            // Both loads run off the main thread, so the activity may have stopped meanwhile;
            // results are kept only while it is still in the foreground.
            if (foreground) {
                navigationPreview = context
                previewMapFix = fix
            }
        }
        startPolling()
        beginConfirmedVoiceHelp()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later intent reads see this one.
        setIntent(intent)
        receiveConfirmedVoiceHelp(intent)
        receiveNavigationReturn(intent)
        beginConfirmedVoiceHelp()
    }

    override fun onStop() {
        foreground = false
        pendingLocationHelp = false
        pendingLocationConsent = null
        pendingLocationStartedAt = -1L
        IncomingHelpService.setActivityVisible(false)
        poll?.cancel()
        poll = null
        ringtone?.stop()
        locationManager?.removeUpdates(locationListener)
        // During a handoff the request, consent and voice state must survive the stop, so nothing
        // here is reset.
        if (!handoffInProgress) {
            cancelHelpEntry()
            confirmedVoiceRequest = null
            awaitingVoicePermissions = false
            voicePreflight?.cancel()
            voicePreflight = null
            requestKey = null
            requestTarget = null
            requestConsent = null
            // Busy is cleared only when no submission or action job is still running, so their
            // completion can clear it themselves.
            if (!requestSubmitting && actionJob?.isActive != true) busy = false
        }
        // Leaving the foreground ends the call unless a handoff or the nearby-help service keeps
        // it alive.
        if (!handoffInProgress && !NearbyHelpService.state.value.running) {
            finishCall("App 已离开前台，求助已结束")
            // Availability is withdrawn only when the incoming-help service is not running to keep
            // the user reachable.
            if (!IncomingHelpService.running) lifecycleScope.launch { runCatching { heartbeat(isAvailable = false) } }
        }
        super.onStop()
    }

    override fun onDestroy() {
        cancelHelpEntry()
        returnShortcut.close()
        videoRecovery?.stop()
        mainCameraVideo?.stop()
        camera?.cancel()
        rtc?.close()
        ringtone?.stop()
        tts?.shutdown()
        super.onDestroy()
    }
}
