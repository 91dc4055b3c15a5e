package com.example.nvihelp

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.Ringtone
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.example.nvi.voice.ForegroundVoiceShortcut
import com.tencent.rtmp.ui.TXCloudVideoView
import kotlinx.coroutines.Job
import org.json.JSONObject

@Suppress("MissingPermission")
class MainActivity : ComponentActivity() {
    internal val api = Api()
    private val settings by lazy { getSharedPreferences("help_settings", MODE_PRIVATE) }
    internal val vault by lazy { TokenVault(this) }
    private val passwordForm by lazy { RememberedPasswordForm(rememberedPasswordVault(this)) }
    private var endpoint by mutableStateOf("https://nvihelp-connectivity.pages.dev")
    private var username by mutableStateOf("")
    private var password by mutableStateOf("")
    private var rememberPassword by mutableStateOf(false)
    internal var loggedIn by mutableStateOf(false)
    internal var state by mutableStateOf(JSONObject())
    internal var status by mutableStateOf("请登录以使用帮助服务")
    internal var available by mutableStateOf(false)
    private var backgroundCalls by mutableStateOf(false)
    private var ringtoneEnabled by mutableStateOf(true)
    internal var busy by mutableStateOf(false)
    internal var pausedNavigation by mutableStateOf(false)
        private set
    private var voiceNavigationStopped by mutableStateOf(false)
    private var rtc by mutableStateOf<RtcSession?>(null)
    private var videoState by mutableStateOf<CallVideoState?>(null)
    private var mainCameraVideo: MainCameraVideo? = null
    private var helpEntryWatchdog: Job? = null
    private var mediaId: String? = null
    private var retryVideoCallId: String? = null
    private var remoteVideoReady by mutableStateOf(false)
    private var videoRecovery: RecoveringCallVideo? = null
    private var remoteView: TXCloudVideoView? = null
    private val stateRefreshGate = StateRefreshGate()
    private val helpEntryAnnouncement = HelpEntryAnnouncement()
    private var navigationPreview: HelpNavigationContext? by mutableStateOf(null)
    private var previewMapFix: HelpMapFix? by mutableStateOf(null)
    private var locationAllowed by mutableStateOf(false)
    /**
     * -1 means no location permission request is pending; the retry check requires a non-negative
     * start time.
     */
    private var pendingLocationStartedAt = -1L
    // Keeps the newest fix only; updates older than the current one are ignored.
    internal val locationListener = LocationListener {
        if (location != null && it.elapsedRealtimeNanos < location!!.elapsedRealtimeNanos) return@LocationListener
        location = it
    }
    internal lateinit var locationManager: LocationManager
    internal var location: Location? = null
    internal var nearbySession by mutableStateOf(NearbyHelpService.state.value)
    private var returningToNavigation = false
    private var handoffInProgress = false
    private var pendingLocationHelp = false
    private var pendingLocationConsent: ConfirmedHelpRequest? = null
    private var pendingNavigationReturn = false
    private var awaitingVoicePermissions = false
    private var confirmedVoiceRequest: ConfirmedHelpRequest? = null
    private var returnShortcut: ForegroundVoiceShortcut? = null
    // A pending help request resumes only if the permission answer came back within 30 seconds.
    private val locationPermission = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        startLocation(); val retry = pendingLocationHelp &&
            pendingLocationStartedAt >= 0L &&
            SystemClock.elapsedRealtime() - pendingLocationStartedAt in 0..30_000L
        // Consent is read before the fields are reset below, because the posted block runs later
        // and would otherwise see null.
        val consent = pendingLocationConsent
        // Pending state is cleared right away, so each permission answer can restart help at most
        // once.
        pendingLocationHelp = false
        pendingLocationConsent = null
        pendingLocationStartedAt = -1L
        // Posting defers the restart until after the result callback returns. It is skipped if the
        // activity left the foreground in between.
        window.decorView.post { if (retry && foreground) startHelp(consent) }
    }
    private val resumeNavigation = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            clearNavigationPause()
            try {
                // The flag brings an existing dashboard activity forward instead of stacking a new
                // one, and this screen then closes.
                startActivity(Intent().setComponent(ComponentName("com.example.nvidashboard", "com.example.nvidashboard.MainActivity")).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                finish()
            } catch (_: ActivityNotFoundException) {
                navigationReturnFailed("导航已恢复，但无法打开主页面，请手动打开 NVI main")
            }
        } else {
            // A blank error from the navigation app falls back to the generic message.
            val message = result.data?.getStringExtra("navigation_resume_error")
                ?.takeIf(String::isNotBlank)
                ?: "导航未能恢复，请检查权限或相机后重试返回导航"
            navigationReturnFailed(message)
        }
    }
    private val handoff = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        window.decorView.post {
            handoffInProgress = false
            // Success means navigation has released the camera, so the pause is saved under
            // "navigation_paused" in settings. The request is submitted only if the activity is
            // still in front and a request key is still set. Otherwise the prepared camera is
            // released, and a failed handoff also clears the whole pending request.
            if (result.resultCode == Activity.RESULT_OK) { pausedNavigation = true; settings.edit().putBoolean("navigation_paused", true).apply(); if (foreground && requestKey != null) submitRequest() else {
                busy = false; releasePreparedCamera(); announce("求助操作已取消，可按恢复导航返回")
            } } else { busy = false; releasePreparedCamera(); requestKey = null; requestTarget = null; requestConsent = null; announce("导航尚未释放相机，请回到导航 App 检查") }
        }
    }
    private val retryCameraHandoff = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        window.decorView.post {
            handoffInProgress = false
            val callId = retryVideoCallId
            retryVideoCallId = null
            // The result applies only to the call that asked for it. The media id must still
            // match, a session must exist and no return to navigation may be in progress. Any
            // other result is stale and only frees the camera.
            if (callId != null && mediaId == callId && rtc != null && !returningToNavigation) {
                if (result.resultCode == Activity.RESULT_OK && foreground) startCallVideo(callId)
                else {
                    releasePreparedCamera()
                    // The call stays up with its video waiting in MAIN_REQUIRED until the camera
                    // is handed over.
                    videoState = CallVideoState.MAIN_REQUIRED
                }
            } else releasePreparedCamera()
        }
    }
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        startLocation()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) announce("请允许麦克风权限后再求助或接听")
        // Video recovery gets another attempt once the permission dialog closes, whether or not
        // access was granted.
        videoRecovery?.retry()
        if (awaitingVoicePermissions) {
            window.decorView.post {
                awaitingVoicePermissions = false
                val target = HelpRequestTarget.from(state)
                // Permissions are checked again for the current target, because the user may have
                // denied some of them. On failure the confirmed request is dropped instead of
                // kept.
                if (foreground && target != null && missingCallPermissions(target.requiresLocation).isEmpty()) beginConfirmedVoiceHelp()
                else { confirmedVoiceRequest = null; announce("通话权限未完成，未发起求助。可重新求助或返回恢复导航") }
            }
        }
    }
    internal var nearbyEndSeen: String? = null; internal var requestSubmitting = false
    private var unspoken: String? = null
    internal var joiningId: String? = null
    internal var endedId: String? = null
    internal var camera: Job? = null
    internal var cameraOwnerCleanup: Job? = null
    private var cameraOwnerPrepared = false
    internal var foreground = false
    internal var requestKey: String? = null
    internal var requestTarget: HelpRequestTarget? = null
    internal var requestConsent: ConfirmedHelpRequest? = null
    internal var poll: Job? = null
    internal var connectionProblem: String? = null
    private var actionJob: Job? = null
    private var voicePreflight: Job? = null
    private var lastSuccess = 0L
    private var ringtone: Ringtone? = null
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    private var ttsFailed = false
}
