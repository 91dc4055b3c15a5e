package com.example.nvihelp

import android.content.Context
import android.os.Bundle
import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import com.tencent.trtc.TRTCCloudListener
import org.json.JSONObject

/**
 * One call's TRTC room: the microphone on both sides, the requester's camera frames as custom
 * video, and the peer's video in the helper's view. Only events about peerId reach the call.
 */
class RtcSession(
    context: Context,
    private val requester: Boolean,
    private val peerId: String,
    private val onConnected: () -> Unit,
    private val onStatus: (String) -> Unit,
    private val onDisconnected: () -> Unit,
    private val onRemoteVideo: (Boolean) -> Unit,
) : CallVideoSink {
    private val cloud = TRTCCloud.sharedInstance(context)

    init {
        cloud.setListener(object : TRTCCloudListener() {
            // A positive result is the time entering took; a failure comes with onError.
            override fun onEnterRoom(result: Long) { if (result > 0) onConnected() }
            override fun onError(errCode: Int, errMsg: String?, extraInfo: Bundle?) { onStatus("音视频出错（$errCode）：$errMsg") }
            override fun onRemoteUserEnterRoom(userId: String) { if (userId == peerId) onStatus("对方已进入通话") }
            override fun onRemoteUserLeaveRoom(userId: String, reason: Int) {
                if (userId != peerId) return
                onStatus("对方已离开通话"); onDisconnected()
            }
            override fun onUserVideoAvailable(userId: String, available: Boolean) {
                if (userId != peerId) return
                onStatus(if (available) "对方已打开视频" else "对方已关闭视频"); onRemoteVideo(available)
            }
            override fun onConnectionLost() { onStatus("音视频连接已断开"); onDisconnected() }
        })
    }

    fun join(credentials: JSONObject) {
        cloud.enterRoom(TRTCCloudDef.TRTCParams().apply {
            sdkAppId = credentials.getInt("sdk_app_id")
            strRoomId = credentials.getString("room_id")
            userId = credentials.getString("user_id")
            userSig = credentials.getString("user_sig")
        }, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL)
        cloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH)
    }

    // The view may come before or after join: the SDK binds it to the peer either way and shows
    // the video once it arrives.
    fun attach(view: TXCloudVideoView) {
        if (!requester) cloud.startRemoteView(peerId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, view)
    }

    override fun setVideoAvailable(available: Boolean) {
        cloud.enableCustomVideoCapture(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, available)
    }

    // Frames from the main camera are already I420 (width * height * 3 / 2 bytes).
    override fun frame(data: ByteArray, width: Int, height: Int) {
        cloud.sendCustomVideoData(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, TRTCCloudDef.TRTCVideoFrame().apply {
            pixelFormat = TRTCCloudDef.TRTC_VIDEO_PIXEL_FORMAT_I420
            bufferType = TRTCCloudDef.TRTC_VIDEO_BUFFER_TYPE_BYTE_ARRAY
            this.data = data
            this.width = width
            this.height = height
        })
    }

    // The listener goes first, so leaving the room on purpose reports nothing to the call.
    fun close() {
        cloud.setListener(null)
        cloud.stopRemoteView(peerId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG)
        cloud.enableCustomVideoCapture(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, false)
        cloud.stopLocalAudio()
        cloud.exitRoom()
        TRTCCloud.destroySharedInstance()
    }
}
