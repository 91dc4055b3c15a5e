/*
 * Runs the help client screen. It logs in to a help server, then polls a heartbeat every 750 ms
 * and reacts to each returned JSON state: it rings for offers, joins RTC calls, hands nearby calls
 * to NearbyHelpService and mirrors preferences on screen. A help request first asks the companion
 * navigation app to release its camera through an activity result, then submits. Returning to
 * navigation ends any call, waits for the camera to be released and launches a resume activity.
 * Compose state fields feed Screen(), whose actions mostly run through action(), which lets one
 * mutation run at a time under the busy flag.
 */
package com.example.nvihelp

import android.Manifest
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.RECORD_AUDIO
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.example.nvi.camera.CameraBridgeContract
import com.example.nvi.voice.ForegroundVoiceShortcut
import com.tencent.rtmp.ui.TXCloudVideoView
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Every property read by Screen is Compose mutable state, so any change to it recomposes the
 * screen; plain vars are bookkeeping the UI never reads. Location calls are made after the
 * permission check in startLocation.
 */
@Suppress("MissingPermission")
class MainActivity : ComponentActivity() {
    /**
     * Shared client. onCreate sets its base and token from settings and the vault, login
     * overwrites them, and logout or a rejected session blanks the token.
     */
    internal val api = Api()
    /**
     * Private preferences holding username, ringtone, background_calls, navigation_paused,
     * voice_navigation_stopped, receiver_nearby and the location-asked flag; the endpoint is read
     * through HelpEndpointSettings.
     */
    private val settings by lazy { getSharedPreferences("help_settings", MODE_PRIVATE) }
    /**
     * Persists the login token. Logout and session rejection overwrite it with an empty string,
     * and onCreate treats any non-empty stored token as logged in.
     */
    internal val vault by lazy { TokenVault(this) }
    /**
     * Built on first use. syncPasswordForm copies its password and remember flag into the Compose
     * fields below after every change.
     */
    private val passwordForm by lazy { RememberedPasswordForm(rememberedPasswordVault(this)) }
    /**
     * Used only until onCreate reads the saved endpoint; login trims it and strips trailing
     * slashes before storing it in api.base.
     */
    private var endpoint by mutableStateOf("https://nvihelp-connectivity.pages.dev")
    private var username by mutableStateOf("")
    private var password by mutableStateOf("")
    private var rememberPassword by mutableStateOf(false)
    /**
     * Gates polling and the login form; it turns false on logout, on a rejected session, or when
     * login bootstrap rolls back.
     */
    internal var loggedIn by mutableStateOf(false)
    /**
     * Latest server snapshot, from the heartbeat or from the nearby service while that runs. It
     * starts empty, so every opt lookup yields null until the first poll.
     */
    internal var state by mutableStateOf(JSONObject())
    /**
     * Shown on screen; announce sets it and also speaks it when speech is allowed.
     */
    internal var status by mutableStateOf("请登录以使用帮助服务")
    /**
     * Whether this user offers to receive help. Each heartbeat sends it only while in the
     * foreground, and updateReceiving uses it to start or stop the background receiver.
     */
    internal var available by mutableStateOf(false)
    private var backgroundCalls by mutableStateOf(false)
    private var ringtoneEnabled by mutableStateOf(true)
    /**
     * Set by action, the voice preflight and the camera handoff. While it is set, polled refreshes
     * are skipped and most entry points return early.
     */
    internal var busy by mutableStateOf(false)
    /**
     * Set once the navigation app has released its camera for a request, persisted as
     * navigation_paused, and cleared only after navigation resumes. A requester cannot join an RTC
     * call without it.
     */
    internal var pausedNavigation by mutableStateOf(false)
        private set
    /**
     * Set when a voice-confirmed ticket arrives; the screen shows it together with
     * pausedNavigation as a single paused flag.
     */
    private var voiceNavigationStopped by mutableStateOf(false)
    /**
     * Non-null while an in-app RTC call is joined; announce stays silent then, so speech does not
     * play over the call.
     */
    private var rtc by mutableStateOf<RtcSession?>(null)
    private var videoState by mutableStateOf<CallVideoState?>(null)
    private var mainCameraVideo: MainCameraVideo? = null
    private var helpEntryWatchdog: Job? = null
    /**
     * Id of the call whose media is set up here. joinCall ignores this id again, and the
     * RtcSession callbacks act only while it still matches, so a stale session cannot change the
     * screen.
     */
    private var mediaId: String? = null
    /**
     * Call that the pending camera retry handoff belongs to; its result is used only if this still
     * equals mediaId.
     */
    private var retryVideoCallId: String? = null
    private var remoteVideoReady by mutableStateOf(false)
    /**
     * Non-null while call video is being captured; startCallVideo returns early when it is set, so
     * one call never gets two capture pipelines.
     */
    private var videoRecovery: RecoveringCallVideo? = null
    /**
     * Kept so that a session created after the view appeared can still attach to it in joinCall.
     */
    private var remoteView: TXCloudVideoView? = null
    /**
     * Every mutation calls mutationStarted on it before setting busy, and the poll loop runs each
     * heartbeat through its refresh.
     */
    private val stateRefreshGate = StateRefreshGate()
    /**
     * Spoken entry prompt for a confirmed voice request. While it is pending, polling, action and
     * startHelp hold back, and announce parks text in unspoken.
     */
    private val helpEntryAnnouncement = HelpEntryAnnouncement()
    /**
     * Loaded on the IO dispatcher in onStart and applied only if the activity is still in the
     * foreground.
     */
    private var navigationPreview: HelpNavigationContext? by mutableStateOf(null)
    private var previewMapFix: HelpMapFix? by mutableStateOf(null)
    /**
     * True when either fine or coarse location is granted; startLocation recomputes it on every
     * call.
     */
    private var locationAllowed by mutableStateOf(false)
    /**
     * Elapsed-realtime milliseconds at which startHelp asked for location; -1 means nothing is
     * pending.
     */
    private var pendingLocationStartedAt = -1L
    // Keeps the newest fix only; updates older than the current one are ignored.
    internal val locationListener = LocationListener {
        // Compares elapsedRealtimeNanos so that a last-known location replayed by startLocation
        // cannot replace a newer live fix. An equal timestamp is accepted.
        if (location != null && it.elapsedRealtimeNanos < location!!.elapsedRealtimeNanos) return@LocationListener
        location = it
    }
    internal lateinit var locationManager: LocationManager
    internal var location: Location? = null
    /**
     * Mirror of NearbyHelpService.state, updated by the collector started in onCreate, so Screen
     * recomposes on each session change.
     */
    internal var nearbySession by mutableStateOf(NearbyHelpService.state.value)
    /**
     * Holds for the whole return-to-navigation sequence. processState, polling, action and
     * startHelp return early while it is set, and navigationReturnFailed clears it.
     */
    private var returningToNavigation = false
    /**
     * True while a camera handoff result is outstanding. Launching the navigation app stops this
     * activity, and onStop keeps the pending request and call while this is set.
     */
    private var handoffInProgress = false
    private var pendingLocationHelp = false
    /**
     * Confirmed voice request to pass back to startHelp after the location prompt answers.
     */
    private var pendingLocationConsent: ConfirmedHelpRequest? = null
    /**
     * Set from a navigation-return ticket and acted on in onResume, so the return starts only once
     * the activity is visible.
     */
    private var pendingNavigationReturn = false
    /**
     * Set while the permission prompt for a confirmed voice request is open; the shared
     * permissions callback then decides whether to continue.
     */
    private var awaitingVoicePermissions = false
    /**
     * At most one voice-confirmed request at a time; receiveConfirmedVoiceHelp refuses another
     * while this is set. It is cleared when the call starts, fails, expires or the activity stops.
     */
    private var confirmedVoiceRequest: ConfirmedHelpRequest? = null
    private lateinit var returnShortcut: ForegroundVoiceShortcut
    // A pending help request resumes only if the permission answer came back within 30 seconds.
    private val locationPermission = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // startLocation runs first so a fresh grant takes effect at once. Example: asked at
        // 100_000 ms and answered at 125_000 ms gives 25_000, inside the window, so help restarts;
        // an answer at 131_000 does not. The pending fields are cleared whatever the outcome.
        startLocation(); val retry = pendingLocationHelp &&
            pendingLocationStartedAt >= 0L &&
            SystemClock.elapsedRealtime() - pendingLocationStartedAt in 0..30_000L
        val consent = pendingLocationConsent
        pendingLocationHelp = false
        pendingLocationConsent = null
        pendingLocationStartedAt = -1L
        // Posted, so startHelp runs after the result has been delivered, and only if the activity
        // is still in the foreground.
        window.decorView.post { if (retry && foreground) startHelp(consent) }
    }
    /**
     * Result of the navigation app's resume activity. On OK the pause flags are cleared, and the
     * navigation app's main activity is brought forward before this one finishes; otherwise its
     * error extra or a default message is reported and the user can retry.
     */
    private val resumeNavigation = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            clearNavigationPause()
            try {
                // REORDER_TO_FRONT brings an existing instance of that activity forward instead of
                // starting a new one.
                startActivity(Intent().setComponent(ComponentName(CameraBridgeContract.MAIN_PACKAGE, "com.example.nvidashboard.MainActivity")).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                finish()
            } catch (_: ActivityNotFoundException) {
                navigationReturnFailed("导航已恢复，但无法打开主页面，请手动打开 NVI main")
            }
        } else {
            val message = result.data?.getStringExtra("navigation_resume_error")
                ?.takeIf(String::isNotBlank)
                ?: "导航未能恢复，请检查权限或相机后重试返回导航"
            navigationReturnFailed(message)
        }
    }
    /**
     * Result of the camera handoff launched by startHelp; handling is posted to the UI queue so it
     * runs after the result has been delivered.
     */
    private val handoff = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        window.decorView.post {
            handoffInProgress = false
            // OK means the navigation app released its camera, so the pause is persisted before
            // submitting. The request is submitted only if still in the foreground with a request
            // key; otherwise busy clears and the prepared camera is released. A non-OK result
            // drops the request completely.
            if (result.resultCode == Activity.RESULT_OK) { pausedNavigation = true; settings.edit().putBoolean("navigation_paused", true).apply(); if (foreground && requestKey != null) submitRequest() else {
                busy = false; releasePreparedCamera(); announce("求助操作已取消，可按恢复导航返回")
            } } else { busy = false; releasePreparedCamera(); requestKey = null; requestTarget = null; requestConsent = null; announce("导航尚未释放相机，请回到导航 App 检查") }
        }
    }
    /**
     * Result of retryVideo's handoff. Video restarts only if the same call is still joined, RTC is
     * up and no return is under way; in every other case the camera prepared for it is released.
     */
    private val retryCameraHandoff = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        window.decorView.post {
            handoffInProgress = false
            val callId = retryVideoCallId
            retryVideoCallId = null
            if (callId != null && mediaId == callId && rtc != null && !returningToNavigation) {
                if (result.resultCode == Activity.RESULT_OK && foreground) startCallVideo(callId)
                else {
                    releasePreparedCamera()
                    // MAIN_REQUIRED lets the screen offer another video retry while the audio call
                    // continues.
                    videoState = CallVideoState.MAIN_REQUIRED
                }
            } else releasePreparedCamera()
        }
    }
    /**
     * Shared callback for the onCreate request and the call-permission requests. It restarts
     * location, retries video recovery, and resumes a waiting voice request only if the
     * permissions it needs are now granted.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        startLocation()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) announce("请允许麦克风权限后再求助或接听")
        videoRecovery?.retry()
        if (awaitingVoicePermissions) {
            window.decorView.post {
                awaitingVoicePermissions = false
                val target = HelpRequestTarget.from(state)
                // The target and permissions are checked again after the post; any miss drops the
                // confirmed request instead of asking a second time.
                if (foreground && target != null && missingCallPermissions(target.requiresLocation).isEmpty()) beginConfirmedVoiceHelp()
                else { confirmedVoiceRequest = null; announce("通话权限未完成，未发起求助。可重新求助或返回恢复导航") }
            }
        }
    }
    /**
     * requestSubmitting guards submitRequest against a second concurrent submission, and onStop
     * leaves busy set while it is true.
     */
    internal var nearbyEndSeen: String? = null; internal var requestSubmitting = false
    /**
     * Newest text that could not be spoken yet, because the engine was not ready or the entry
     * prompt was pending; each park replaces the previous text.
     */
    private var unspoken: String? = null
    /**
     * Call id whose join is in progress; repeated polls see it and do not start a second join
     * until the coroutine's finally clears it.
     */
    internal var joiningId: String? = null
    /**
     * Id of the call last ended here. processState, joinCall, Screen and the return shortcut treat
     * a call with this id as finished even while the server still reports it.
     */
    internal var endedId: String? = null
    /**
     * Job running call video; joinCall and retryVideo wait on it before taking the camera again.
     */
    internal var camera: Job? = null
    /**
     * Latest camera release job, recorded by releasePreparedCamera; handoffs and retries join it
     * first.
     */
    internal var cameraOwnerCleanup: Job? = null
    /**
     * True after a handoff that may have prepared the camera; releasePreparedCamera launches a
     * release only while it is true.
     */
    private var cameraOwnerPrepared = false
    /**
     * True between onStart and onStop; delayed coroutines and result callbacks check it before
     * acting.
     */
    internal var foreground = false
    /**
     * Id of the pending help request: the confirmed request's id, or a random UUID otherwise.
     * startHelp's coroutine compares it to detect that the request was dropped during the wait.
     */
    internal var requestKey: String? = null
    internal var requestTarget: HelpRequestTarget? = null
    internal var requestConsent: ConfirmedHelpRequest? = null
    internal var poll: Job? = null
    /**
     * Text of the last connection failure; the next successful poll replaces a status equal to it
     * with a recovery message.
     */
    internal var connectionProblem: String? = null
    private var actionJob: Job? = null
    private var voicePreflight: Job? = null
    /**
     * Elapsed milliseconds of the last good heartbeat, reset when polling starts so that the
     * 8-second failure window counts from then.
     */
    private var lastSuccess = 0L
    private var ringtone: Ringtone? = null
    private var tts: TextToSpeech? = null
    /**
     * ttsReady and ttsFailed record the TextToSpeech init result; until either is set, speech is
     * deferred.
     */
    private var ttsReady = false
    private var ttsFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HelpNetwork.initialize(this)
        // Set before onStart: without location permission startLocation and onStop still use it.
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        returnShortcut = ForegroundVoiceShortcut(
            this,
            "返回导航",
            {
                // The shortcut is only offered while no call, request or speech is in progress.
                val calling = state.optJSONObject("call")
                // A ringing or connected call does not block the shortcut once its id equals
                // endedId, the call already ended here.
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
        // A weak reference, so the camera owner helper does not keep a destroyed activity in
        // memory.
        HelpCameraOwner.activity = WeakReference(this)
        endpoint = HelpEndpointSettings.read(settings)
        username = settings.getString("username", "").orEmpty()
        ringtoneEnabled = settings.getBoolean("ringtone", true)
        backgroundCalls = settings.getBoolean("background_calls", false)
        available = IncomingHelpService.running
        // The persisted pause flags let the resume button survive a process restart.
        pausedNavigation = settings.getBoolean("navigation_paused", false)
        voiceNavigationStopped = settings.getBoolean("voice_navigation_stopped", false)
        api.base = endpoint
        api.token = vault.load()
        loggedIn = api.token.isNotEmpty()
        // The remembered password is restored only for the login form; with a stored token it is
        // not needed.
        if (!loggedIn) restoreRememberedPassword()
        // Both tickets are read from the launch intent before TTS is created, so a confirmed
        // request is already pending when the engine reports ready.
        receiveConfirmedVoiceHelp(intent)
        receiveNavigationReturn(intent)
        // On success the engine's listener is set. If the entry prompt is pending,
        // beginConfirmedVoiceHelp takes over, and it then speaks the prompt; otherwise the parked
        // text is spoken. On failure the entry is completed as an engine failure so a confirmed
        // request is not left waiting. unspoken is cleared in both branches.
        tts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.language = Locale.SIMPLIFIED_CHINESE
                tts?.setOnUtteranceProgressListener(UtteranceListener(this))
                ttsReady = true
                if (helpEntryAnnouncement.pending) beginConfirmedVoiceHelp()
                else unspoken?.let { tts?.speak(it, TextToSpeech.QUEUE_FLUSH, null, "help-status") }
            } else {
                ttsFailed = true
                completeHelpEntry(
                    helpEntryAnnouncement.utteranceId,
                    HelpEntryAnnouncement.Outcome.ENGINE_FAILED,
                )
            }
            unspoken = null
        }
        // Skipped when the activity was opened with a confirmed voice request, whose preflight
        // asks only for the permissions that call needs. POST_NOTIFICATIONS is a runtime
        // permission only from API 33.
        if (confirmedVoiceRequest == null) {
            val requested = mutableListOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )
            if (Build.VERSION.SDK_INT >= 33) requested += Manifest.permission.POST_NOTIFICATIONS
            permissions.launch(requested.toTypedArray())
        }
        lifecycleScope.launch {
            NearbyHelpService.state.collect {
                // The session's heartbeat replies stand in for the paused poll until it ends; then
                // the screen's own location updates and poll start again.
                nearbySession = it
                if (!it.running) { startLocation(); startPolling() } else it.snapshot?.let { snapshot -> state = snapshot }
            }
        }
        setContent { HelpTheme { Screen() } }
    }

    override fun onResume() {
        super.onResume()
        // A return requested by ticket is started here rather than in onCreate or onNewIntent, so
        // it runs with the activity visible.
        returnShortcut.onResume()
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
        // Both reads run on the IO dispatcher; their results are dropped if the activity stopped
        // in the meantime.
        lifecycleScope.launch {
            val context = withContext(Dispatchers.IO) { previewNavigation() }
            val fix = withContext(Dispatchers.IO) { fixMap() }
            if (foreground) {
                navigationPreview = context
                previewMapFix = fix
            }
        }
        startPolling()
        // Called after polling starts; if a confirmed request is waiting, beginConfirmedVoiceHelp
        // does its own heartbeat.
        beginConfirmedVoiceHelp()
    }

    private fun previewNavigation() = readHelpNavigation(this)

    private fun fixMap() = readMainHelpMapFix(this)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent; the ticket extras are then
        // removed from it by the receive methods.
        setIntent(intent)
        receiveConfirmedVoiceHelp(intent)
        receiveNavigationReturn(intent)
        beginConfirmedVoiceHelp()
    }

    /**
     * Stops polling, ringing and location updates. Unless a camera handoff is under way it drops
     * every pending or confirmed request and ends the call. When the background receiver is not
     * running, it also sends one heartbeat that marks this user unavailable.
     */
    override fun onStop() {
        foreground = false
        pendingLocationHelp = false
        pendingLocationConsent = null
        pendingLocationStartedAt = -1L
        IncomingHelpService.setActivityVisible(false)
        poll?.cancel()
        poll = null
        ringtone?.stop()
        locationManager.removeUpdates(locationListener)
        if (!handoffInProgress) {
            cancelHelpEntry()
            confirmedVoiceRequest = null
            awaitingVoicePermissions = false
            voicePreflight?.cancel()
            voicePreflight = null
            requestKey = null
            requestTarget = null
            requestConsent = null
            // busy is left set when a submission or an action still owns it; their own code clears
            // it.
            if (!requestSubmitting && actionJob?.isActive != true) busy = false
        }
        if (!handoffInProgress && !NearbyHelpService.state.value.running) {
            finishCall("App 已离开前台，求助已结束")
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

    /**
     * Always updates status, but speaks only in the foreground with no RTC call and no nearby
     * session. While the entry prompt is pending or TTS is not ready, the text is parked in
     * unspoken, replacing any earlier parked text.
     */
    internal fun announce(text: String, queue: Int = TextToSpeech.QUEUE_FLUSH) {
        status = text
        if (!foreground || rtc != null || NearbyHelpService.state.value.running) return
        if (helpEntryAnnouncement.pending) {
            unspoken = text
            return
        }
        if (ttsReady) tts?.speak(text, queue, null, "help-status")
        else unspoken = text
    }
    @SuppressLint("MissingPermission")
    private fun startLocation() {
        locationAllowed = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }
        if (!locationAllowed) {
            location = null
            locationManager.removeUpdates(locationListener)
        }
        if (!foreground || NearbyHelpService.state.value.running || !locationAllowed) return
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
            runCatching { locationManager.requestLocationUpdates(provider, 1_000, 0f, locationListener, Looper.getMainLooper()) }
            runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull()?.let(locationListener::onLocationChanged)
        }
    }

    /**
     * Builds the payload from the current fix and reports availability only in the foreground.
     * preparedAt and the time at payload-ready go to refreshPreparedLocation. The response is
     * tagged with _local_request_started_ms, which Screen uses as the call navigation's start time
     * when no nearby session runs.
     */
    internal suspend fun heartbeat(isAvailable: Boolean = available): JSONObject {
        val preparedAt = SystemClock.elapsedRealtime()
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
    internal fun startPolling() {
        // Does nothing unless logged in, in the foreground, not returning, with no entry prompt
        // pending, no nearby session and no live poll. Each round runs one gated heartbeat and
        // then waits 750 ms, so request time adds to the interval.
        if (!loggedIn || !foreground || returningToNavigation || helpEntryAnnouncement.pending || NearbyHelpService.state.value.running || poll?.isActive == true) return
        lastSuccess = SystemClock.elapsedRealtime()
        poll = lifecycleScope.launch {
            while (isActive && foreground && loggedIn) {
                // shouldSkip is checked again each round, so a round that begins during an action
                // or a return sends no heartbeat.
                stateRefreshGate.refresh(
                    shouldSkip = { busy || !foreground || !loggedIn || returningToNavigation },
                    request = { StartPollingHeartbeat(this@MainActivity)() },
                    onSuccess = { newState ->
                        state = newState
                        lastSuccess = SystemClock.elapsedRealtime()
                        if (status == connectionProblem) status = "连接已恢复"
                        connectionProblem = null
                        processState()
                    },
                    onFailure = { error ->
                        if (isSessionRejection(error)) {
                            // A rejected session ends any call, forgets the token and falls back
                            // to the remembered password form.
                            finishCall("登录已失效")
                            loggedIn = false
                            api.token = ""
                            vault.save("")
                            restoreRememberedPassword()
                            // finishCall only says this when a call was up.
                            status = "登录已失效"
                        } else if (SystemClock.elapsedRealtime() - lastSuccess > 8_000) {
                            // Example: last success at 10_000 ms and a failure at 18_500 gives
                            // 8_500 > 8_000, so the call ends; failures within 8_000 ms only retry
                            // on the next round.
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

    /**
     * Starts the background receiver only for a logged-in, foreground, available helper who is not
     * a requester and has background calls enabled, storing their nearby flag first. It stops the
     * service only when background calls, availability or login is off; a requester or a
     * backgrounded screen leaves it as it is.
     */
    internal fun updateReceiving() {
        backgroundCalls = settings.getBoolean("background_calls", false)
        val user = state.optJSONObject("user")
        if (loggedIn && foreground && backgroundCalls && available && user != null && !user.optBoolean("requester")) {
            settings.edit().putBoolean("receiver_nearby", user.optBoolean("nearby")).apply()
            runCatching { IncomingHelpService.start(this) }.onFailure {
                status = "后台接听未启动，请检查通知权限和系统后台限制"
            }
        } else if (!backgroundCalls || !available || !loggedIn) IncomingHelpService.stop(this)
    }
    /**
     * Runs after each successful poll. It joins a connected call, or handles a newly ended one
     * once: endedId is set first, so the next poll sees that call as handled. The ringtone plays
     * while offers exist, no media is set up and ringing is enabled; otherwise it is stopped.
     */
    internal fun processState() {
        if (returningToNavigation) return
        updateReceiving()
        val call = state.optJSONObject("call")
        if (call?.optString("state") == "connected" && call.getString("id") != endedId) joinCall(call)
        else if (call?.optString("state") == "ended" && call.getString("id") != endedId) {
            // The end message gets an extra resume hint when navigation is paused.
            endedId = call.getString("id"); finishMedia(); announce(endText(call.optString("reason")) + if (pausedNavigation) "。可按恢复导航返回" else "")
        }
        if ((state.optJSONArray("offers")?.length() ?: 0) > 0 && mediaId == null && ringtoneEnabled) {
            // The ringtone is created on first need and reused; play is skipped while it is
            // already playing.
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

    /**
     * Ignored while busy. The form decides which password, if any, to show for the new endpoint
     * and username pair.
     */
    private fun changeLoginContext(newEndpoint: String = endpoint, newUsername: String = username) {
        if (busy) return
        endpoint = newEndpoint
        username = newUsername
        passwordForm.contextChanged(endpoint, username)
        syncPasswordForm()
    }

    /**
     * On failure the Compose fields are not resynced, and the status asks the user to try again.
     */
    internal fun changeRememberPassword(remember: Boolean) {
        if (busy) return
        try {
            passwordForm.setRemember(remember)
            syncPasswordForm()
        } catch (e: Exception) {
            status = "未能清除已保存的密码，请再试一次"
        }
    }

    /**
     * Runs through action, so it is single-flight and any exception becomes a spoken error. The
     * token is blanked before the request. Once the returned token is saved, the endpoint and
     * username are stored and the form learns of the success. bootstrapLoginSession then gets a
     * sync step, a lambda that undoes the login locally, an error handler and a retry step.
     */
    private fun login() = action {
        val loginUsername = username.trim()
        val loginPassword = password
        // Trailing slashes are stripped, so paths such as /v1/login join with a single slash.
        api.base = endpoint.trim().trimEnd('/')
        api.token = ""
        status = "正在连接服务器"
        api.prepareLoginConnection()
        status = "正在验证账号"
        api.token =
            api
                .request(
                    "/v1/login",
                    body = JSONObject()
                        .put("username", loginUsername)
                        .put("password", loginPassword)
                ).getString("token")
        vault.save(api.token)
        settings
            .edit()
            .putString("endpoint", api.base)
            .putString("username", loginUsername)
            .apply()
        val passwordSaved = passwordForm.loginSucceeded(api.base, loginUsername)
        syncPasswordForm()
        loggedIn = true
        status = "账号已验证，正在同步状态"
        bootstrapLoginSession(
            loginSyncStep(this, passwordSaved),
            {
                loggedIn = false
                api.token = ""
                vault.save("")
                restoreRememberedPassword()
            },
            { connectionProblem = errorText(it); announce(connectionProblem.orEmpty()) },
            loginRetryStep(this)
        )
    }

    // Runs one user action at a time; ignored while another action or help hand-off is under way.
    private fun action(block: suspend () -> Unit) {
        // mutationStarted runs before busy is set. CancellationException is rethrown so
        // cancellation still propagates, other exceptions are announced, and busy is cleared in
        // finally in every case.
        if (busy) return
        val current = actionJob
        if (current?.isActive == true || returningToNavigation || helpEntryAnnouncement.pending) return
        stateRefreshGate.mutationStarted()
        busy = true
        actionJob =
            lifecycleScope.launch {
                try {
                    block()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    announce(errorText(error))
                } finally {
                    busy = false
                }
            }
    }

    // Ends any call, then forgets the session here and on the server.
    private fun logout() = action {
        finishCall()
        // A failed logout request is ignored, so the local session is still cleared.
        runCatching { api.request("/v1/logout") }
        api.token = ""
        vault.save("")
        loggedIn = false
        state = JSONObject()
        endedId = null
        IncomingHelpService.stop(this)
        restoreRememberedPassword()
        status = "已退出登录"
    }

    private fun receiveConfirmedVoiceHelp(intent: Intent) {
        // The extra is removed, so a later read of this intent cannot take the same ticket again.
        // VoiceHelpRequests.take receives the current elapsed time; an exception counts as an
        // invalid ticket.
        val key = intent.getStringExtra("com.example.nvihelp.internal.confirmed_help_ticket") ?: return
        intent.removeExtra("com.example.nvihelp.internal.confirmed_help_ticket")
        val request = runCatching { VoiceHelpRequests.take(this, key, SystemClock.elapsedRealtime()) }.getOrNull()
        if (request == null) {
            status = "求助确认已失效或已处理，请重新确认"
            return
        }
        if (busy || returningToNavigation || confirmedVoiceRequest != null || handoffInProgress) {
            status = "已有求助操作正在处理，未重复呼叫"
            return
        }
        // An accepted request pauses polling, starts the entry prompt and marks voice navigation
        // stopped, written synchronously with commit.
        confirmedVoiceRequest = request
        poll?.cancel()
        poll = null
        unspoken = null
        helpEntryAnnouncement.begin(request.id, SystemClock.elapsedRealtime())
        status = HelpEntryAnnouncement.TEXT
        voiceNavigationStopped = true
        settings.edit().putBoolean("voice_navigation_stopped", true).commit()
    }

    private fun beginConfirmedVoiceHelp() {
        // Entered from onStart, onNewIntent, TTS init and helpEntryReleased, and proceeds only
        // when nothing else is in flight. Order: freshness, then the entry prompt must have
        // finished (if not, it is spoken and this returns to be re-entered on release), then
        // login, then the preflight.
        val request = confirmedVoiceRequest ?: return
        if (
            !foreground ||
            busy ||
            returningToNavigation ||
            pendingNavigationReturn ||
            awaitingVoicePermissions ||
            voicePreflight?.isActive == true
        ) {
            return
        }
        if (!request.fresh(SystemClock.elapsedRealtime())) {
            cancelHelpEntry()
            confirmedVoiceRequest = null
            announce("求助确认已超时，未发起呼叫。请重新求助或返回恢复导航")
            return
        }
        if (!helpEntryAnnouncement.canContinue(request.id)) {
            speakHelpEntry()
            return
        }
        if (!loggedIn) {
            confirmedVoiceRequest = null
            announce("请先登录求助者账号，再重新求助；本次不会在登录后自动呼叫")
            return
        }
        stateRefreshGate.mutationStarted()
        busy = true
        // Refresh the server state, then start the confirmed call or ask for the missing permissions first.
        voicePreflight =
            lifecycleScope.launch {
                try {
                    // A fresh heartbeat is used rather than the cached state. The preflight stops
                    // silently if the activity stopped or the request was replaced meanwhile.
                    val state = heartbeat()
                    if (!foreground || confirmedVoiceRequest?.id != request.id) return@launch
                    if (!request.fresh(SystemClock.elapsedRealtime())) throw ApiException("voice_help_expired")
                    this@MainActivity.state = state
                    // confirmedHelpProblem turns a server-side problem into an error code; a
                    // missing target makes requireNotNull throw below. Both reach the catch and
                    // are announced.
                    confirmedHelpProblem(state)?.let { throw ApiException(it) }
                    val target = requireNotNull(HelpRequestTarget.from(state))
                    val missing = missingCallPermissions(target.requiresLocation)
                    // busy is cleared before startHelp, which returns at once while busy.
                    busy = false
                    if (missing.isNotEmpty()) {
                        awaitingVoicePermissions = true
                        announce("请允许通话所需权限，完成后将按刚才确认的求助继续")
                        permissions.launch(missing.toTypedArray())
                    } else {
                        confirmedVoiceRequest = null
                        startHelp(request)
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    confirmedVoiceRequest = null
                    busy = false
                    announce("${errorText(error)}。未自动改换求助方式，可返回恢复导航")
                } finally {
                    // After a successful start, startHelp leaves busy set for its handoff, and
                    // this check keeps it set.
                    if (!handoffInProgress && requestKey == null) busy = false
                    startPolling()
                }
            }
    }

    companion object {
        private const val TAG = "NviHelpEntry"
        private const val KEY_LOCATION_ASKED = "help_location_asked"
    }

    /**
     * Starts a watchdog that checks every 100 ms and, once the announcement times out, stops
     * speech and releases the entry. With a failed engine the entry completes at once; before init
     * it waits for the engine callback. When takeUtterance returns null, nothing is spoken.
     */
    private fun speakHelpEntry() {
        if (!foreground || !helpEntryAnnouncement.pending) return
        status = HelpEntryAnnouncement.TEXT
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
        val id = helpEntryAnnouncement.takeUtterance() ?: return
        // Any result other than SUCCESS, including a null engine or an exception, completes the
        // entry as an engine failure.
        val result = runCatching { tts?.speak(HelpEntryAnnouncement.TEXT, TextToSpeech.QUEUE_FLUSH, null, id) }.getOrNull()
        if (result != TextToSpeech.SUCCESS) {
            completeHelpEntry(id, HelpEntryAnnouncement.Outcome.ENGINE_FAILED)
        }
    }

    internal fun completeHelpEntry(id: String?, outcome: HelpEntryAnnouncement.Outcome) {
        // Proceeds only when helpEntryAnnouncement.finish accepts this id and outcome; it then
        // stops the watchdog and releases the entry.
        if (id == null || !helpEntryAnnouncement.finish(id, outcome)) return
        helpEntryWatchdog?.cancel()
        helpEntryWatchdog = null
        helpEntryReleased(outcome)
    }

    private fun helpEntryReleased(outcome: HelpEntryAnnouncement.Outcome) {
        Log.i(TAG, "announcement_result=$outcome")
        unspoken = null
        // Re-entering beginConfirmedVoiceHelp continues the confirmed request now that the prompt
        // is done.
        if (foreground) beginConfirmedVoiceHelp()
    }

    private fun cancelHelpEntry() {
        val wasPending = helpEntryAnnouncement.pending
        helpEntryAnnouncement.cancel()
        helpEntryWatchdog?.cancel()
        helpEntryWatchdog = null
        // Speech is stopped only if the prompt was pending, so ordinary status speech is left
        // alone.
        if (!wasPending) return
        tts?.stop()
        unspoken = null
        Log.i(TAG, "announcement_result=CANCELLED")
    }

    /**
     * Checks in order: server target and consent, freshness, call permissions (asking and
     * returning if any are missing), a one-time location prompt, then the main-camera check. It
     * then records the request, sets busy and handoffInProgress, and launches the camera handoff
     * after any earlier cleanup; the handoff result continues in submitRequest.
     */
    private fun startHelp(confirmed: ConfirmedHelpRequest? = null) {
        if (busy || returningToNavigation || helpEntryAnnouncement.pending) return
        returnShortcut.suspendSession()
        val target = HelpRequestTarget.from(state)
        val consentProblem = confirmedHelpProblem(state)
        if (consentProblem != null || target == null) { announce(errorText(ApiException(consentProblem ?: "help_preferences_unavailable"))); return }
        if (confirmed != null && !confirmed.fresh(SystemClock.elapsedRealtime())) { announce(errorText(ApiException("voice_help_expired"))); return }
        val needsLocation = target.requiresLocation
        if (!ensureCallPermissions(needsLocation)) return
        // Asked here only once, because the flag is set before asking, and only when the target
        // does not require location anyway. The permission callback restarts startHelp if it
        // answers within 30_000 ms.
        if (!needsLocation && !locationAllowed && !settings.getBoolean(KEY_LOCATION_ASKED, false)) {
            settings.edit().putBoolean(KEY_LOCATION_ASKED, true).apply()
            pendingLocationHelp = true
            pendingLocationConsent = confirmed
            pendingLocationStartedAt = SystemClock.elapsedRealtime()
            locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            return
        }
        if (!trustedMainCamera(this)) { announce("请先安装配套的 NVI main"); return }
        if (confirmed != null) announce(target.arrivalAnnouncement)
        // A confirmed request keeps its own id as the request key; a manual request gets a random
        // UUID.
        requestKey = confirmed?.id ?: UUID.randomUUID().toString()
        requestTarget = target
        requestConsent = confirmed
        stateRefreshGate.mutationStarted()
        busy = true
        handoffInProgress = true
        val key = requestKey
        lifecycleScope.launch {
            // Wait for any earlier camera owner cleanup before handing off.
            cameraOwnerCleanup?.join()
            // If the activity stopped, a newer request replaced this one, or a return began during
            // the wait, the handoff is abandoned. Request fields are cleared only if they still
            // belong to this key.
            if (!foreground || requestKey != key || returningToNavigation) {
                handoffInProgress = false
                busy = false
                if (requestKey == key) {
                    requestKey = null
                    requestTarget = null
                    requestConsent = null
                }
                return@launch
            }
            try {
                // Marked before launching, so a cancelled or failed handoff leads
                // releasePreparedCamera to release what the navigation app may have prepared.
                cameraOwnerPrepared = target.mayUseVideo
                handoff.launch(
                    Intent()
                        .setComponent(ComponentName(CameraBridgeContract.MAIN_PACKAGE, "com.example.nvidashboard.HelpHandoffActivity"))
                        .putExtra("share_camera", target.mayUseVideo)
                )
            } catch (_: ActivityNotFoundException) {
                busy = false
                handoffInProgress = false
                releasePreparedCamera()
                requestKey = null
                requestTarget = null
                requestConsent = null
                announce("请先安装支持求助的导航 App")
            }
        }
    }

    /**
     * Only for a requester in a joined RTC call while no handoff or return is under way. It tears
     * down the current capture, waits for the camera job and any owner cleanup, then asks the
     * navigation app to share the camera again; retryCameraHandoff restarts video.
     */
    private fun retryVideo() {
        val id = mediaId ?: return
        if (!foreground || handoffInProgress || returningToNavigation || rtc == null || state.optJSONObject("user")?.optBoolean("requester") != true) return
        if (!trustedMainCamera(this)) { videoState = CallVideoState.MAIN_REQUIRED; return }
        retryVideoCallId = id
        handoffInProgress = true
        videoRecovery?.stop()
        videoRecovery = null
        mainCameraVideo?.stop()
        mainCameraVideo = null
        camera?.cancel()
        videoState = CallVideoState.STARTING
        lifecycleScope.launch {
            camera?.join()
            cameraOwnerCleanup?.join()
            if (!foreground || mediaId != id || returningToNavigation) { handoffInProgress = false; retryVideoCallId = null; return@launch }
            try {
                cameraOwnerPrepared = true
                retryCameraHandoff.launch(Intent().setComponent(ComponentName(CameraBridgeContract.MAIN_PACKAGE, "com.example.nvidashboard.HelpHandoffActivity")).putExtra("share_camera", true))
            } catch (_: ActivityNotFoundException) {
                handoffInProgress = false
                retryVideoCallId = null
                releasePreparedCamera()
                videoState = CallVideoState.MAIN_REQUIRED
            }
        }
    }

    private fun submitRequest() {
        // Reads the fields that startHelp recorded. requestSubmitting blocks a second launch, and
        // the suspend overload with the same name does the network work.
        val key = requestKey ?: return
        val target = requestTarget ?: return
        val consent = requestConsent
        if (!foreground || requestSubmitting) return
        requestSubmitting = true
        lifecycleScope.launch { submitRequest(key, consent, target) }
    }


    private fun joinCall(call: JSONObject) {
        val id = call.getString("id")
        // Skips a call that is already joined or being joined, and does nothing in the background
        // or during a return.
        if (mediaId == id || joiningId == id || !foreground || returningToNavigation) return
        returnShortcut.suspendSession()
        // A nearby call needs the microphone and both location permissions. It waits for the
        // prepared camera to be released, then starts NearbyHelpService, which replaces this
        // screen's polling and location updates.
        if (call.optString("category") == "nearby") {
            if (NearbyHelpService.state.value.running) return
            if (!ensureCallPermissions(true)) {
                finishCall("附近求助需要麦克风和精确定位权限"); return
            }
            joiningId = id
            lifecycleScope.launch {
                try {
                    // Wait for the prepared camera to be released before the nearby service starts.
                    releasePreparedCamera()?.join()
                    if (!foreground || returningToNavigation || endedId == id) return@launch
                    ringtone?.stop(); tts?.stop(); NearbyHelpService.start(this@MainActivity, id)
                    poll?.cancel(); poll = null; locationManager.removeUpdates(locationListener)
                } catch (cancelled: CancellationException) { throw cancelled
                } catch (_: Exception) { finishCall("附近求助服务启动失败") } finally { joiningId = null }
            }; return
        }
        joiningId = id
        lifecycleScope.launch {
            try {
                val requester = state.getJSONObject("user").getBoolean("requester")
                // A requester who reaches a connected call without a paused navigation had no
                // camera handoff; the thrown error ends the call with its text.
                if (requester && !pausedNavigation) error("camera handoff required")
                val credentials = api.request("/v1/calls/$id/credentials")
                // Wait for the camera job to finish before the RTC session joins.
                camera?.join()
                if (!foreground || returningToNavigation || endedId == id) return@launch
                ringtone?.stop(); tts?.stop(); mediaId = id
                // The peer is always the other side of the call: the helper for a requester, the
                // requester for a helper.
                val peerId = call.getString(if (requester) "helper_id" else "requester_id")
                // Every callback is posted to the UI thread and acts only while mediaId still
                // equals this call's id.
                rtc = RtcSession(this@MainActivity, requester, peerId,
                    onConnected = { runOnUiThread { if (requester && mediaId == id) startCallVideo(id) } },
                    onStatus = { message -> runOnUiThread { if (mediaId == id) status = message } },
                    onDisconnected = { runOnUiThread { if (mediaId == id) finishCall("音视频连接中断，求助已结束") } },
                    onRemoteVideo = { ready -> runOnUiThread { if (mediaId == id) remoteVideoReady = ready } })
                // Attaches a view that is already on screen before joining with the credentials
                // fetched above.
                remoteView?.let { rtc?.attach(it) }; rtc?.join(credentials)
            } catch (error: Exception) {
                finishCall(errorText(error))
            } finally { joiningId = null }
        }
    }

    /**
     * One recovery pipeline per call. Camera access is always reported READY, and capture errors
     * are logged while audio continues.
     */
    private fun startCallVideo(id: String) {
        val session = rtc ?: return
        if (videoRecovery != null) return
        val source = MainCameraVideo(this).also { mainCameraVideo = it }
        val recovery = RecoveringCallVideo(
            access = { CameraAccess.READY },
            capture = StartCallVideoRecovery(source)::invoke,
            sink = session,
            onState = { state -> runOnUiThread {
                if (mediaId == id && endedId != id) videoState = state
            } },
            onError = { error -> Log.w("HelpVideo", "Capture interrupted; retaining audio", error) },
        )
        videoRecovery = recovery
        camera = lifecycleScope.launch { StartCallVideo(recovery)() }
    }


    /**
     * Returns the job to wait on. When nothing is prepared it returns the current cleanup job,
     * which may be null. Otherwise it launches a release that receives the previous cleanup job
     * and records it as the current one.
     */
    fun releasePreparedCamera(): Job? {
        if (!cameraOwnerPrepared) return cameraOwnerCleanup
        cameraOwnerPrepared = false
        val previous = cameraOwnerCleanup
        return lifecycleScope.launch { releaseCameraOwner(previous, this@MainActivity) }
            .also { cameraOwnerCleanup = it }
    }

    /**
     * Stops capture before closing RTC and releases any prepared camera. With nothing active it
     * only resets fields and stops the ringtone.
     */
    private fun finishMedia() {
        retryVideoCallId = null
        videoRecovery?.stop()
        videoRecovery = null
        mainCameraVideo?.stop()
        mainCameraVideo = null
        releasePreparedCamera()
        videoState = null; remoteVideoReady = false
        camera?.cancel(); rtc?.close(); rtc = null
        mediaId = null; ringtone?.stop()
    }

    /**
     * With a nearby session running, only that service is ended and null is returned. Otherwise
     * the id is the joined call's, else a ringing or connected call from state, and it is stored
     * as endedId before teardown. Returns the job that tells the server the call ended, or null
     * when there is no call; the message is announced only in that case.
     */
    private fun finishCall(message: String = "求助已结束"): Job? {
        if (NearbyHelpService.state.value.running) {
            NearbyHelpService.end(this)
            return null
        }
        val active = state.optJSONObject("call")?.takeIf {
            it.optString("state") in listOf("ringing", "connected")
        }
        val id = mediaId ?: active?.optString("id")
        if (id != null) endedId = id
        finishMedia()
        return id?.let { callId ->
            lifecycleScope.launch { runCatching { api.request("/v1/calls/$callId/end") } }
                .also { announce("$message${if (pausedNavigation) "。可按恢复导航返回" else ""}") }
        }
    }

    fun returnToNavigation() {
        // A second call while a return is running returns at once. The shortcut is blocked, every
        // pending request is dropped and polling stops before the call ends.
        if (returningToNavigation) return
        returningToNavigation = true
        busy = true; returnShortcut.block(true); cancelHelpEntry()
        confirmedVoiceRequest = null; awaitingVoicePermissions = false
        voicePreflight?.cancel(); voicePreflight = null
        requestKey = null; requestTarget = null; requestConsent = null
        poll?.cancel(); poll = null
        val endCall = finishCall("求助已结束，正在恢复导航")
        status = "正在释放相机并恢复导航…"
        lifecycleScope.launch {
            try {
                // Give up on releasing the camera after 15 seconds.
                val released = withTimeoutOrNull(15_000) { ReturnToNavigationReleased(endCall, this@MainActivity)() } ?: false
                if (!released) return@launch navigationReturnFailed("求助清理尚未完成，请稍后重试返回导航")
                // Once released, the camera job is forgotten so later code does not wait on it.
                camera = null
                if (!foreground) return@launch navigationReturnFailed("返回操作已暂停，请回到 Help 后重试")
                // The result arrives in resumeNavigation; every failure path here goes through
                // navigationReturnFailed, which re-enables the screen and restarts polling.
                resumeNavigation.launch(Intent("com.example.nvidashboard.action.RESUME_NAVIGATION").setComponent(ComponentName(CameraBridgeContract.MAIN_PACKAGE, "com.example.nvidashboard.ResumeNavigationActivity")).putExtra("request_id", UUID.randomUUID().toString()).putExtra("requested_elapsed_ms", SystemClock.elapsedRealtime()))
            } catch (error: CancellationException) {
                throw error
            } catch (_: ActivityNotFoundException) {
                navigationReturnFailed("请先安装支持自动恢复导航的新版 NVI main")
            } catch (_: Exception) {
                navigationReturnFailed("无法恢复导航，请稍后重试")
            }
        }
    }

    private fun receiveNavigationReturn(intent: Intent) {
        // The extra value and the current elapsed time go to NavigationReturnRequests.inbox.take,
        // whose boolean result becomes pendingNavigationReturn.
        val issuedAt = intent.getStringExtra(NavigationReturnRequests.INTERNAL_TICKET) ?: return
        intent.removeExtra(NavigationReturnRequests.INTERNAL_TICKET)
        pendingNavigationReturn = NavigationReturnRequests.inbox.take(issuedAt, SystemClock.elapsedRealtime())
    }

    private fun navigationReturnFailed(message: String) { returningToNavigation = false; busy = false; returnShortcut.block(false); announce(message); startPolling() }

    /** True while a return to navigation is in progress; further return requests are ignored meanwhile. */
    internal val isReturningToNavigation get() = returningToNavigation

    /** Clears the stored navigation pause and voice navigation stop. */
    private fun clearNavigationPause() {
        // Written with commit, so the cleared flags are on disk before resumeNavigation finishes
        // the activity.
        pausedNavigation = false; voiceNavigationStopped = false
        settings.edit().putBoolean("navigation_paused", false).putBoolean("voice_navigation_stopped", false).commit()
    }
    /**
     * Order: end the call, wait for the nearby service to stop, then for the camera job and owner
     * cleanup. The pause flags are cleared here only when no return is running; during a return,
     * resumeNavigation clears them on success.
     */
    suspend fun releaseForNavigation() { finishCall(); awaitNearbyEnd(); camera?.join(); cameraOwnerCleanup?.join(); camera = null; if (!returningToNavigation) clearNavigationPause() }
    /**
     * Polls every 50 ms with no time limit of its own.
     */
    suspend fun awaitNearbyEnd() { while (NearbyHelpService.state.value.running) delay(50) }

    /**
     * Always includes the microphone, and both location permissions for a nearby call. Example:
     * nearby with only the microphone granted returns the fine and coarse location permissions.
     */
    private fun missingCallPermissions(nearby: Boolean): List<String> {
        val needed = buildList {
            add(RECORD_AUDIO)
            if (nearby) addAll(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION))
        }
        return needed.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
    }

    /**
     * Returns true only when nothing is missing. Otherwise it asks for the missing permissions and
     * tells the user to tap again; the action is not resumed automatically.
     */
    private fun ensureCallPermissions(nearby: Boolean): Boolean {
        val missing = missingCallPermissions(nearby)
        if (missing.isEmpty()) return true
        permissions.launch(missing.toTypedArray())
        announce(
            if (nearby) "请允许麦克风和精确定位，再次点击继续" else "请允许通话权限，再次点击继续",
        )
        return false
    }

    private fun navigateToRequester() {
        // Only offer map apps that are actually installed
        val supported = WalkingMap.entries.filter {
            packageManager.getLaunchIntentForPackage(it.packageName) != null
        }
        if (supported.isEmpty()) {
            status = "请先安装高德地图或百度地图，再使用步行导航"
            return
        }
        AlertDialog.Builder(this)
            .setTitle("步行前往求助者")
            .setItems(supported.map(WalkingMap::label).toTypedArray()) { _, selected ->
                val requester = NearbyHelpService.state.value
                val target = NearbyFix.fromCall(requester.snapshot?.optJSONObject("call"), requester.responseStartedAt)
                val own = requester.ownFix
                val now = SystemClock.elapsedRealtime()
                // Freshness is checked when an app is picked, not when the dialog opens, using the
                // nearby session's own fix and the requester fix from its snapshot.
                if (!requester.ready || !requester.running || own == null || !own.fresh(now) || target == null || !target.fresh(now)) {
                    status = "位置尚未更新或已经过期，请等待新的定位"
                    return@setItems
                }
                val map = supported[selected]
                try {
                    // The route URI is built from both fixes and the current time and opened in
                    // the chosen package only.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(map.route(own, target, now))).setPackage(map.packageName))
                } catch (e: ActivityNotFoundException) {
                    status = "无法打开${map.label}，请检查地图是否安装完整"
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    @Composable
    fun Screen() {
        // Reads only Compose state, so it recomposes when any of it changes. inCall excludes the
        // call whose id is endedId. While ringing, nearbyCall holds only when the sole category is
        // nearby; after that it follows the call's category.
        val user = state.optJSONObject("user")
        val call = state.optJSONObject("call")
        val preferences = state.optJSONObject("preferences")
        val inCall = call?.optString("state") in listOf("ringing", "connected") && call?.optString("id") != endedId
        val contacts = state.optJSONArray("contacts")
        val offers = state.optJSONArray("offers")
        val callTarget = HelpRequestTarget.from(state)
        // Without a category list, fall back to the single category if it is a known one
        val callCategories = helpCategories(call?.optJSONArray("categories"))
            ?: call?.optString("category")?.takeIf { it in helpCategoryOrder }?.let(::setOf)
            ?: emptySet()

        // Every action passed here works through the activity. Most of them post a change and then
        // refresh the state through the heartbeat.
        HelpScreen(
            state = HelpUiState(
                endpoint = endpoint,
                username = username,
                password = password,
                loggedIn = loggedIn,
                status = status,
                busy = busy,
                name = user?.optString("name"),
                requester = user?.optBoolean("requester"),
                available = available,
                ringtone = ringtoneEnabled,
                remote = user?.optBoolean("remote") == true,
                nearby = user?.optBoolean("nearby") == true,
                category = preferences?.optString("category", "family") ?: "family",
                contact = preferences?.optString("contact") ?: "",
                radius = preferences?.optInt("radius", 100) ?: 100,
                contacts = contacts?.let { array -> List(array.length()) { index -> array.getJSONObject(index).let { HelpContact(it.getString("id"), it.getString("name")) } } }.orEmpty(),
                offers = offers?.let { array -> List(array.length()) { index -> array.getJSONObject(index).let { item ->
                    val requestLocation = if (item.isNull("lat")) null else "位置：${item.optDouble("lat")}, ${item.optDouble("lon")}（精度 ${item.optDouble("accuracy")} 米）"
                    // A blank destination name, or the literal text null, is dropped; the
                    // remaining parts are joined with a middle dot.
                    val navigationSummary = item.optJSONObject("navigation_summary")?.let { summary ->
                        val destinationName = summary.optString("destination_name").takeIf { it.isNotBlank() && it != "null" }
                        listOfNotNull(destinationName?.let { "目的地：$it" }, helpReasonLabel(summary.optString("reason"))).joinToString(" · ")
                    }
                    // The location text is null when lat is JSON null; categories come from
                    // offeredHelpCategories.
                    HelpOffer(item.getString("id"), item.getString("requester_name"), requestLocation, item.optString("category") == "nearby", navigationSummary, offeredHelpCategories(item))
                } } }.orEmpty(),
                inCall = inCall,
                ringing = call?.optString("state") == "ringing",
                mediaActive = rtc != null || nearbySession.running,
                navigationPaused = pausedNavigation || voiceNavigationStopped,
                nearbyCall = if (call?.optString("state") == "ringing") callCategories == setOf("nearby") else call?.optString("category") == "nearby",
                nearbyReady = nearbySession.ready,
                nearbyTarget = NearbyFix.fromCall(nearbySession.snapshot?.optJSONObject("call"), nearbySession.responseStartedAt),
                nearbyOrigin = nearbySession.ownFix,
                backgroundCalls = backgroundCalls,
                helperRadius = user?.optInt("helper_radius", 100) ?: 100,
                callMinutes = (preferences?.optInt("call_seconds", 300) ?: 300) / 60,
                activeMinutes = (call?.optInt("duration_seconds", 300) ?: 300) / 60,
                progress = call?.optString("progress", "en_route") ?: "en_route",
                receivingStatus = if (IncomingHelpService.running) "后台接听服务运行中" else IncomingHelpService.failure ?: "后台接听服务未运行",
                videoState = videoState,
                remoteVideoReady = remoteVideoReady,
                callNavigation = if (inCall) HelpCallNavigation.fromCall(call, if (nearbySession.running) nearbySession.responseStartedAt else state.optLong("_local_request_started_ms", -1)) else null,
                navigationPreview = navigationPreview,
                previewMapFix = previewMapFix,
                locationAllowed = locationAllowed,
                rememberPassword = rememberPassword,
                selectedCategories = callTarget?.categories ?: setOf("family"),
                familyAll = callTarget?.familyAll == true,
                multiSupported = supportsMultiHelp(state),
                ringingCategories = callCategories
            ),
            actions = HelpUiActions(
                endpoint = { changeLoginContext(newEndpoint = it) },
                username = { changeLoginContext(newUsername = it) },
                password = {
                    if (!busy) {
                        // Edits are ignored while busy, like the endpoint and username handlers.
                        passwordForm.edit(it)
                        syncPasswordForm()
                    }
                },
                login = ::login,
                logout = ::logout,
                startHelp = { startHelp() },
                endCall = { finishCall() },
                resume = ::returnToNavigation,
                availability = { available = it; updateReceiving() },
                ringtone = { ringtoneEnabled = it; settings.edit().putBoolean("ringtone", it).apply() },
                remote = { action { updateRemoteCapability(it, user) } },
                nearby = { action { updateNearbyCapability(it, user) } },
                category = { action { updateCategoryPreference(it, preferences) } },
                contact = { action { updateFamilyContactPreference(it, preferences) } },
                addContact = { phone, onSuccess -> action { addContact(phone, onSuccess) } },
                radius = { action { updateRadius(it) } },
                accept = { requestId, category ->
                    // The shown offer may have changed or gone since the list was drawn
                    val offer = state.optJSONArray("offers")?.let { array ->
                        List(array.length()) { index -> array.getJSONObject(index) }
                    }.orEmpty().firstOrNull { it.optString("id") == requestId }
                    if (offer == null || category !in offeredHelpCategories(offer)) {
                        // The offer is looked up again in the current state at tap time, and the
                        // category must still be one it offers.
                        announce("这条求助已更新，请重新选择")
                    } else if (ensureCallPermissions(nearby = category == "nearby")) {
                        // A missing permission starts a request instead, and the user must tap
                        // accept again after granting it.
                        action { acceptCall(category, requestId) }
                    }
                },
                reject = { action { rejectCall(it) } },
                video = { remoteView = it; rtc?.attach(it) },
                navigate = ::navigateToRequester,
                background = { enabled ->
                    backgroundCalls = enabled
                    IncomingHelpService.retry()
                    settings.edit().putBoolean("background_calls", enabled).apply()
                    updateReceiving()
                },
                helperRadius = { action { updateHelperRadius(it, user) } },
                callMinutes = { action { updateCallMinutes(it) } },
                removeContact = { action { deleteContact(it) } },
                arrived = { action { markArrived(call) } },
                complete = { action { completeCall(call) } },
                care = { startActivity(Intent(this, CareActivity::class.java)) },
                retryVideo = ::retryVideo,
                requestLocation = { settings.edit().putBoolean(KEY_LOCATION_ASKED, true).apply(); locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) },
                rememberPassword = { onRememberPasswordChanged(it) },
                categories = { action { updateHelpPreferences(it) } },
            )
        ) { returnShortcut.Render() }
    }
}
