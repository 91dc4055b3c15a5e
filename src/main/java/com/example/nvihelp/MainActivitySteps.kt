package com.example.nvihelp

import android.speech.tts.UtteranceProgressListener
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import org.json.JSONObject

// First refresh after login; its result is the status the user hears.
internal fun loginSyncStep(activity: MainActivity, passwordSaved: Boolean): suspend () -> Unit = {
    activity.state = activity.heartbeat()
    activity.processState()
    activity.announce(if (passwordSaved) "已登录" else "已登录，但未能记住密码")
}

internal fun loginRetryStep(activity: MainActivity): () -> Unit = { activity.startPolling() }

// The helper follows the requester's latest position during a ringing or connected call.
internal suspend fun MainActivity.requesterHeartbeat(api: Api, heartbeat: JSONObject) {
    val id = state.optJSONObject("call")?.optString("id")?.takeIf(String::isNotBlank) ?: return
    if (heartbeat.isNull("lat") || heartbeat.isNull("lon")) return
    val body = JSONObject(heartbeat.toString()).apply {
        remove("available")
        callMapPosition(heartbeat)?.let { put("map_position", it) }
    }
    try {
        api.request("/v1/calls/$id/position", body = body)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        // A missed position is sent again with the next heartbeat.
    }
}

internal suspend fun releaseCameraOwner(previous: Job?, activity: MainActivity) {
    previous?.join()
    stopMainCameraSharing(activity)
}

// Only the help-entry utterance matters here; completeHelpEntry ignores any other id.
internal class UtteranceListener(private val activity: MainActivity) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) = Unit

    override fun onDone(utteranceId: String?) = activity.runOnUiThread {
        activity.completeHelpEntry(utteranceId, HelpEntryAnnouncement.Outcome.SPOKEN)
    }

    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) = activity.runOnUiThread {
        activity.completeHelpEntry(utteranceId, HelpEntryAnnouncement.Outcome.ENGINE_FAILED)
    }
}
