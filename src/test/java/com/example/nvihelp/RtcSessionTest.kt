/*
 * Runs an RtcSession as the helper side in a room, with a second client from the same RTC SDK
 * playing the requester, and checks the callbacks in order. Joining, the peer entering and its
 * first custom I420 frame give connected, two status texts and remote video on. The peer leaving
 * then gives a status text and disconnected.
 */
package com.example.nvihelp

import android.os.Looper
import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RtcSessionTest {
    @Test
    fun helperSessionFollowsThePeerThroughTheRoom() {
        val context = RuntimeEnvironment.getApplication()
        val events = mutableListOf<String>()
        // The expected peer id requester-1 is the user the second client enters the room as.
        val session = RtcSession(context, false, "requester-1",
            onConnected = { events += "connected" },
            onStatus = { events += it },
            onDisconnected = { events += "disconnected" },
            onRemoteVideo = { events += "video $it" })
        val view = TXCloudVideoView(context)
        // Attached before join, as the screen may do.
        session.attach(view)
        session.join(JSONObject("""{"sdk_app_id":1400000001,"room_id":"call-7","user_id":"helper-1","user_sig":"sig-h"}"""))
        val peer = TRTCCloud.sharedInstance(context).createSubCloud()
        peer.enterRoom(TRTCCloudDef.TRTCParams().apply {
            sdkAppId = 1400000001; strRoomId = "call-7"; userId = "requester-1"; userSig = "sig-r"
        }, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL)
        peer.enableCustomVideoCapture(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, true)
        peer.sendCustomVideoData(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, TRTCCloudDef.TRTCVideoFrame().apply {
            // A 4×2 I420 frame takes 4 × 2 × 3 / 2 = 12 bytes.
            pixelFormat = TRTCCloudDef.TRTC_VIDEO_PIXEL_FORMAT_I420; data = ByteArray(12); width = 4; height = 2
        })
        // Idling the main looper lets the callbacks land before the list is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("connected", "对方已进入通话", "对方已打开视频", "video true"), events)
        // A set background shows that the frame reached the view attached before join.
        assertNotNull(view.background)

        events.clear()
        peer.exitRoom()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("对方已离开通话", "disconnected"), events)
        session.close()
    }
}
