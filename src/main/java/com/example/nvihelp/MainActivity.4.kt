package com.example.nvihelp

import android.content.Intent
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    val api = Api()
    var poll: Job? = null
    var connectionProblem: String? = null
    var requestKey: String? = null
    var foreground = false
    private var actionJob: Job? = null
    private var unspoken: String? = null
    private val stateRefreshGate = StateRefreshGate()
    private var confirmedVoiceRequest: ConfirmedHelpRequest? = null
    private var awaitingVoicePermissions = false
    private var handoffInProgress = false
    private var pendingNavigationReturn = false
    private var returningToNavigation = false
    private var voicePreflight: Job? = null
    private val helpEntryAnnouncement = HelpEntryAnnouncement { speakHelpEntry() }

    private val permissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            val helpWasWaiting = awaitingVoicePermissions
            // Cleared before any check, so a permission result arrives at most once per wait and a
            // stray result never starts a call.
            awaitingVoicePermissions = false
            if (!helpWasWaiting || !foreground) return@registerForActivityResult
            val request = confirmedVoiceRequest
            if (request == null) {
                setStatus("图形求助已恢复，正在重新同步")
                startPolling()
            } else if (!request.fresh(SystemClock.elapsedRealtime())) {
                confirmedVoiceRequest = null
                cancelHelpEntry()
                announce("求助确认已超时，未发起呼叫。请重新确认求助")
            } else if (result.values.all { it }) {
                confirmedVoiceRequest = null
                startHelp(request)
            } else {
                confirmedVoiceRequest = null
                cancelHelpEntry()
                announce("缺少通话权限，未发起求助。请重新确认求助")
                startPolling()
            }
        }

    private fun login() = action {
        val loginUsername = getUsername().trim()
        val loginPassword = getPassword()
        api.base = getEndpoint().trim().trimEnd('/')
        // Cleared first so that a failed login request leaves no earlier token in memory.
        api.token = ""
        setStatus("正在连接服务器")
        api.prepareLoginConnection()
        setStatus("正在验证账号")
        api.token =
            api
                .request(
                    "/v1/login",
                    body = JSONObject()
                        .put("username", loginUsername)
                        .put("password", loginPassword)
                ).getString("token")
        getVault().save(api.token)
        getSettings()
            .edit()
            .putString("endpoint", api.base)
            .putString("username", loginUsername)
            .apply()
        val passwordSaved = getPasswordForm().loginSucceeded(api.base, loginUsername)
        syncPasswordForm()
        setLoggedIn(true)
        setStatus("账号已验证，正在同步状态")
        bootstrapLoginSession(
            loginSyncStep(this, passwordSaved),
            {
                // Undoes the login when the session cannot be set up, clearing the token both in
                // memory and in the vault.
                setLoggedIn(false)
                api.token = ""
                getVault().save("")
                restoreRememberedPassword()
            },
            { connectionProblem = errorText(it); announce(connectionProblem.orEmpty()) },
            loginRetryStep(this)
        )
    }

    // Runs one user action at a time; ignored while another action or help hand-off is under way.
    private fun action(block: suspend () -> Unit) {
        if (getBusy()) return
        val current = actionJob
        // Also refuses while returning to navigation or while the help-entry announcement is still
        // pending.
        if (current?.isActive == true || returningToNavigation || helpEntryAnnouncement.pending) return
        stateRefreshGate.mutationStarted()
        setBusy(true)
        actionJob =
            lifecycleScope.launch {
                block()
            }
    }

    private fun receiveConfirmedVoiceHelp(intent: Intent) {
        val key = intent.getStringExtra("com.example.nvihelp.internal.confirmed_help_ticket") ?: return
        // Removed so that reading this intent again cannot take the same ticket twice.
        intent.removeExtra("com.example.nvihelp.internal.confirmed_help_ticket")
        // A failure inside take() is handled the same as an expired or already used ticket.
        val request = runCatching { VoiceHelpRequests.take(this, key, SystemClock.elapsedRealtime()) }.getOrNull()
        if (request == null) {
            setStatus("求助确认已失效或已处理，请重新确认")
            return
        }
        // Only one confirmed request is held at a time, and a second one is dropped rather than
        // queued.
        if (getBusy() || returningToNavigation || confirmedVoiceRequest != null || handoffInProgress) {
            setStatus("已有求助操作正在处理，未重复呼叫")
            return
        }
        confirmedVoiceRequest = request
        poll?.cancel()
        poll = null
        unspoken = null
        helpEntryAnnouncement.begin(request.id, SystemClock.elapsedRealtime())
        setStatus("正在跳转帮助")
        setVoiceNavigationStopped(true)
        // commit() writes synchronously, so the stopped flag is on disk before the hand-off goes
        // on.
        getSettings().edit().putBoolean("voice_navigation_stopped", true).commit()
    }

    private fun beginConfirmedVoiceHelp() {
        val request = confirmedVoiceRequest ?: return
        if (
            !foreground ||
            getBusy() ||
            returningToNavigation ||
            pendingNavigationReturn ||
            awaitingVoicePermissions ||
            voicePreflight?.isActive == true
        ) {
            // The request is kept, so a later call can start it once these conditions clear.
            return
        }
        if (!request.fresh(SystemClock.elapsedRealtime())) {
            cancelHelpEntry()
            confirmedVoiceRequest = null
            announce("求助确认已超时，未发起呼叫。请重新求助或返回恢复导航")
            return
        }
        // The entry announcement must finish before the call goes ahead, so it is spoken again.
        if (!helpEntryAnnouncement.canContinue(request.id)) {
            speakHelpEntry()
            return
        }
        if (!getLoggedIn()) {
            // Dropped so that logging in later never starts this call by itself.
            confirmedVoiceRequest = null
            announce("请先登录求助者账号，再重新求助；本次不会在登录后自动呼叫")
            return
        }
        stateRefreshGate.mutationStarted()
        setBusy(true)
        // Refresh the server state, then start the confirmed call or ask for the missing permissions first.
        voicePreflight =
            lifecycleScope.launch {
                try {
                    val state = heartbeat()
                    // Nothing happens if the activity left the foreground or another request
                    // replaced this one, but finally still runs.
                    if (!foreground || confirmedVoiceRequest?.id != request.id) return@launch
                    // Thrown so that the catch below clears the request and says why.
                    if (!request.fresh(SystemClock.elapsedRealtime())) throw ApiException("voice_help_expired")
                    setState(state)
                    confirmedHelpProblem(state)?.let { throw ApiException(it) }
                    val target = requireNotNull(HelpRequestTarget.from(state))
                    val missing = missingCallPermissions(target.requiresLocation)
                    setBusy(false)
                    if (missing.isNotEmpty()) {
                        awaitingVoicePermissions = true
                        announce("请允许通话所需权限，完成后将按刚才确认的求助继续")
                        permissions.launch(missing.toTypedArray())
                    } else {
                        confirmedVoiceRequest = null
                        startHelp(request)
                    }
                } catch (error: CancellationException) {
                    // Rethrown so that cancellation is not announced as a help failure.
                    throw error
                } catch (error: Exception) {
                    confirmedVoiceRequest = null
                    setBusy(false)
                    announce("${errorText(error)}。未自动改换求助方式，可返回恢复导航")
                } finally {
                    // Busy stays set while a hand-off or request key is active.
                    if (!handoffInProgress && requestKey == null) setBusy(false)
                    startPolling()
                }
            }
    }

}
