package com.example.nvihelp

import android.location.LocationListener
import android.location.LocationManager
import android.media.Ringtone
import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.example.nvi.voice.ForegroundVoiceShortcut
import com.tencent.rtmp.ui.TXCloudVideoView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    val api = Api()
    val locationListener: LocationListener = LocationListener { }

    var camera: Job? = null
    var endedId: String? = null
    var foreground = false
    var joiningId: String? = null
    var locationManager: LocationManager? = null
    var poll: Job? = null
    private var mediaId: String? = null
    private var remoteView: TXCloudVideoView? = null
    private lateinit var returnShortcut: ForegroundVoiceShortcut
    private var returningToNavigation = false
    private var ringtone: Ringtone? = null
    private var tts: TextToSpeech? = null
    private var videoRecovery: RecoveringCallVideo? = null
    private var mainCameraVideo: MainCameraVideo? = null

    private fun joinCall(j: JSONObject) {
        val id = j.getString("id")
        // Rejects a second join for the call already in media or still joining, and any join while
        // backgrounded or returning to navigation.
        if (mediaId == id || joiningId == id || !foreground || returningToNavigation) return
        returnShortcut.suspendSession()
        if (j.optString("category") == "nearby") {
            if (NearbyHelpService.state.value.running) return
            if (!ensureCallPermissions(true)) {
                finishCall("附近求助需要麦克风和精确定位权限"); return
            }
            joiningId = id
            lifecycleScope.launch {
                try {
                    // Wait for the prepared camera to be released before the nearby service starts.
                    releasePreparedCamera()?.join()
                    // Same re-check after waiting for the camera release; a call ended meanwhile
                    // must not start the service.
                    if (!foreground || returningToNavigation || endedId == id) return@launch
                    ringtone?.stop(); tts?.stop(); NearbyHelpService.start(this@MainActivity, id)
                    poll?.cancel(); poll = null; locationManager?.removeUpdates(locationListener)
                } catch (cancelled: CancellationException) { throw cancelled
                } catch (_: Exception) { finishCall("附近求助服务启动失败") } finally { joiningId = null }
            }; return
        }
        // Set before launching so repeated signals return early at the guard; the finally block
        // always clears it.
        joiningId = id
        lifecycleScope.launch {
            try {
                val requester = state.getJSONObject("user").getBoolean("requester")
                // A requester must have paused navigation first; the error is caught below and
                // ends the call.
                if (requester && !pausedNavigation) error("camera handoff required")
                val credentials = api.request("/v1/calls/$id/credentials")
                // Wait for the camera job to finish before the RTC session joins.
                camera?.join()
                // Re-checked after the suspensions above, because the activity may have left the
                // foreground or the call may have ended while credentials or the camera were
                // awaited.
                if (!foreground || returningToNavigation || endedId == id) return@launch
                ringtone?.stop(); tts?.stop(); mediaId = id
                val peerId = j.getString(if (requester) "helper_id" else "requester_id")
                // Each callback checks mediaId so events from a session for a different call are
                // ignored.
                rtc = RtcSession(this@MainActivity, requester, peerId,
                    onConnected = { runOnUiThread { if (requester && mediaId == id) startCallVideo(id) } },
                    onStatus = { m -> runOnUiThread { if (mediaId == id) setStatus(m) } },
                    onDisconnected = { runOnUiThread { if (mediaId == id) finishCall("音视频连接中断，求助已结束") } },
                    onRemoteVideo = { ready -> runOnUiThread { if (mediaId == id) setRemoteVideoReady(ready) } })
                remoteView?.let { rtc?.attach(it) }; rtc?.join(credentials)
            } catch (error: Exception) {
                finishCall(errorText(error))
            } finally { joiningId = null }
        }
    }

    private fun startCallVideo(id: String) {
        val session = rtc ?: return
        // Only one recovery loop per call, even if onConnected fires again.
        if (videoRecovery != null) return
        val source = MainCameraVideo(this).also { mainCameraVideo = it }
        val recovery = RecoveringCallVideo(
            isActive = { CameraAccess.READY },
            source = source::capture,
            session = session,
            onState = { state -> runOnUiThread {
                if (mediaId == id && endedId != id) setVideoState(state)
            } },
            onSourceStopped = { error -> Log.w("HelpVideo", "Capture interrupted; retaining audio", error) },
        )
        videoRecovery = recovery
        // Kept so a later join waits for this capture job.
        camera = lifecycleScope.launch { recovery.run() }
    }

}
