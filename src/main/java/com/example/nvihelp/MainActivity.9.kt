package com.example.nvihelp

import android.Manifest
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.Composable
import com.example.nvi.voice.ForegroundVoiceShortcut
import com.tencent.rtmp.ui.TXCloudVideoView
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Holds the id of the help call closed on this device, so Screen stops treating it as active.
     * It is set by onFinishHelp and cleared on logout.
     */
    internal var endedId: String? = null
    /**
     * This is launched from onAllowCallLocation after help_location_asked has been saved, with
     * both fine and coarse location requested together.
     */
    private val locationPermission: ActivityResultLauncher<Array<String>>
    /**
     * This keeps the view handed over by onAttachVideo. The same view is attached to rtc when rtc
     * exists.
     */
    private var remoteView: TXCloudVideoView? = null
    /**
     * This must be initialized before Screen composes, because HelpScreen renders it as trailing
     * content.
     */
    private lateinit var returnShortcut: ForegroundVoiceShortcut

    /**
     * Each composition rebuilds the whole UI state from the latest state JSON and the activity's
     * fields.
     */
    @Composable
    fun Screen() {
        // Missing keys yield null here, so every use below supplies its own default.
        val user = state.optJSONObject("user")
        val call = state.optJSONObject("call")
        val preferences = state.optJSONObject("preferences")
        // A call whose id matches endedId is hidden even while the server still reports it as
        // ringing or connected.
        val inCall = call?.optString("state") in listOf("ringing", "connected") && call?.optString("id") != endedId
        val contacts = state.optJSONArray("contacts")
        val offers = state.optJSONArray("offers")
        // When this is null, the request defaults to the "family" category only.
        val callTarget = HelpRequestTarget.from(state)
        // Without a category list, fall back to the single category if it is a known one
        val callCategories = helpCategories(call?.optJSONArray("categories"))
            ?: call?.optString("category")?.takeIf { it in helpCategoryOrder }?.let(::setOf)
            ?: emptySet()

        // Every action passed here works through the activity. Most of them post a change and then
        // reload /api/state.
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
                ringtoneEnabled = ringtoneEnabled,
                remote = user?.optBoolean("remote") == true,
                nearby = user?.optBoolean("nearby") == true,
                category = preferences?.optString("category", "family") ?: "family",
                contact = preferences?.optString("contact") ?: "",
                radius = preferences?.optInt("radius", 100) ?: 100,
                contacts = contacts?.let { array -> List(array.length()) { index -> array.getJSONObject(index).let { HelpContact(it.getString("id"), it.getString("name")) } } }.orEmpty(),
                offers = offers?.let { array -> List(array.length()) { index -> array.getJSONObject(index).let { item ->
                    val requestLocation = if (item.isNull("lat")) null else "位置：${item.optDouble("lat")}, ${item.optDouble("lon")}（精度 ${item.optDouble("accuracy")} 米）"
                    // This stays null when the offer has no navigation_summary object.
                    val navigationSummary = item.optJSONObject("navigation_summary")?.let { summary ->
                        val destinationName = summary.optString("destination_name").takeIf { it.isNotBlank() && it != "null" }
                        // Missing parts are dropped before joining. A name with no reason label
                        // gives just "目的地：<name>", and if both are missing the result is an empty
                        // string.
                        listOfNotNull(destinationName?.let { "目的地：$it" }, helpReasonLabel(summary.optString("reason"))).joinToString(" · ")
                    }
                    // The nearby flag is true only when the offer's category is exactly "nearby".
                    HelpOffer(item.getString("id"), item.getString("requester_name"), requestLocation, item.optString("category") == "nearby", navigationSummary, offeredHelpCategories(item))
                } } }.orEmpty(),
                inCall = inCall,
                ringing = call?.optString("state") == "ringing",
                audioRunning = rtc != null || nearbySession.running,
                spokenHelpPaused = pausedNavigation || voiceNavigationStopped,
                callNearby = if (call?.optString("state") == "ringing") callCategories == setOf("nearby") else call?.optString("category") == "nearby",
                nearbyConnected = nearbySession.ready,
                nearbyCallFix = NearbyFix.fromCall(nearbySession.snapshot?.optJSONObject("call"), nearbySession.responseStartedAt),
                nearbyFix = nearbySession.ownFix,
                backgroundCalls = backgroundCalls,
                radarDistance = user?.optInt("helper_radius", 100) ?: 100,
                callLimitMinutes = (preferences?.optInt("call_seconds", 300) ?: 300) / 60,
                callLimitSeconds = (call?.optInt("duration_seconds", 300) ?: 300) / 60,
                callProgress = call?.optString("progress", "en_route") ?: "en_route",
                receiverStatus = if (IncomingHelpService.running) "后台接听服务运行中" else IncomingHelpService.failure ?: "后台接听服务未运行",
                videoState = videoState,
                remoteVideoReady = remoteVideoReady,
                navigation = if (inCall) HelpCallNavigation.fromCall(call, if (nearbySession.running) nearbySession.responseStartedAt else state.optLong("_local_request_started_ms", -1)) else null,
                navigationPreview = navigationPreview,
                mapFix = previewMapFix,
                locationAllowed = locationAllowed,
                rememberPassword = rememberPassword,
                selectedRequestCategories = callTarget?.categories ?: setOf("family"),
                familyAll = callTarget?.familyAll == true,
                supportsMultiHelp = supportsMultiHelp(state),
                offeredRequestCategories = callCategories
            ),
            actions = HelpUiActions(
                onEndpoint = ::changeLoginContext,
                onUsername = { changeLoginContext(username = it) },
                onPassword = {
                    if (!busy) {
                        // Password edits are ignored while a request is in progress.
                        passwordForm.edit(it)
                        // This keeps the screen's password fields in step with the edited form.
                        syncPasswordForm()
                    }
                },
                onLogin = ::login,
                onLogout = { action { send("POST", "/api/logout"); storedPassword = null; passwordForm = PasswordForm(rememberPassword = false); rtc?.stop(); nearbySession.stop(); rtc = null; spatialTts?.stop(); spatialTts = null; receivingStarted = false; state = JSONObject(); iceServers = null; endedId = null; navigationPreviewId = null; navigationPreviewRequesterId = null; stopService(Intent(this, IncomingHelpService::class.java)); syncPasswordForm(); status = "已退出登录" } },
                onStartHelp = ::startHelp,
                onEndCall = ::finishCall,
                onReturnNavigation = ::returnToNavigation,
                onAvailable = { available = it; updateReceiving() },
                onRingtone = { ringtoneEnabled = it; getSettings().edit().putBoolean("ringtone", it).apply() },
                onRemote = {
                    action {
                        // Turning this off always goes to the server. Turning it on without
                        // location permission sends nothing and only marks it off in the current
                        // user object.
                        if (!it || AMapLocationService(this@MainActivity).hasPermission)
                            send("POST", "/api/preferences", json("remote" to it))
                        else
                            user?.put("remote", false)
                    }
                },
                onNearby = {
                    action {
                        // This follows the same rule as the remote switch. Enabling needs location
                        // permission, otherwise nothing is sent.
                        if (!it || AMapLocationService(this@MainActivity).hasPermission)
                            send("POST", "/api/preferences", json("nearby" to it))
                        else
                            user?.put("nearby", false)
                    }
                },
                onCategory = { category -> action { if (send("POST", "/api/preferences", json("category" to category)).optString("category") != preferences?.optString("category")) send("POST", "/api/call-preferences", json("family_category" to category)); state = send("GET", "/api/state") } },
                onContact = { contact -> action { if (send("POST", "/api/preferences", json("contact" to contact)).optString("contact") != preferences?.optString("contact")) send("POST", "/api/call-preferences", json("family_contact" to contact)); state = send("GET", "/api/state") } },
                onCallPreferences = { phone, onSuccess -> action { state = send("POST", "/api/call-preferences", json("fake_phone" to phone)); onSuccess() } },
                onRadius = { value -> action { send("POST", "/api/preferences", json("radius" to value)); send("POST", "/api/call-preferences", json("radar_distance" to value)); state = send("GET", "/api/state") } },
                onOffer = { requestId, category ->
                    // The shown offer may have changed or gone since the list was drawn
                    val offer = offers?.let { array ->
                        List(array.length()) { index -> array.getJSONObject(index) }
                    }.orEmpty().firstOrNull { it.optString("id") == requestId }
                    if (offer == null || category !in offeredHelpCategories(offer)) {
                        // The offer is gone or no longer lists this category, so the user must
                        // choose again rather than accept something stale.
                        announce("这条求助已更新，请重新选择")
                    } else if (ensureCallPermissions(nearby = category == "nearby")) {
                        // This runs only when ensureCallPermissions returns true. Without the
                        // needed permissions nothing is sent.
                        action {
                            // The server must accept the request before the app announces the
                            // connection and starts navigating.
                            send("POST", "/api/accept-help", json("requester_id" to requestId, "category" to category))
                            speak(if (category == "nearby") "正在连接附近求助，请确认服务启动并进入现场" else "已接受求助，正在连接")
                            // This starts navigation to the requester whose request was just
                            // accepted.
                            startNavigationToRequester(requestId)
                        }
                    }
                },
                onFinishHelp = { id -> action { send("POST", "/api/finish-help", json("requester_id" to id)); stopService(Intent(this, HelpNavigationService::class.java)); navigationTts?.stop(); endedId = id; status = "帮助已关闭，之后可以继续提供帮助" } },
                onAttachVideo = { remoteView = it; rtc?.attach(it) },
                onOpenNavigation = ::navigateToRequester,
                onBackgroundCalls = { enabled ->
                    backgroundCalls = enabled
                    IncomingHelpService.retry()
                    getSettings().edit().putBoolean("background_calls", enabled).apply()
                    updateReceiving()
                },
                onRadarDistance = { value -> action { send("POST", "/api/preferences", json("helper_radius" to value)); state = send("GET", "/api/state") } },
                onCallDuration = { value -> action { send("POST", "/api/preferences", json("call_seconds" to value)); state = send("GET", "/api/state") } },
                onCallProgress = { id -> action { send("POST", "/api/call-progress", json("phase" to id)); state = send("GET", "/api/state") } },
                onEndHelp = { action { send("POST", "/api/end-call", json("role" to "helper", "call_id" to call?.optString("id"))) } },
                onGrantBackgroundLocation = { action { } },
                onCare = { startActivity(Intent(this, CareActivity::class.java)) },
                onRetryVideo = ::retryVideo,
                onAllowCallLocation = { getSettings().edit().putBoolean("help_location_asked", true).apply(); locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) },
                onNavigationPreview = ::previewNavigation,
                onPreviewNavigation = { action { } }
            )
        ) { returnShortcut.Render() }
    }


}
