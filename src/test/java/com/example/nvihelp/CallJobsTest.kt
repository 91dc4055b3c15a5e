/*
 * Robolectric tests of the helper's incoming-call screen and of the requester's video wait, run
 * against AppHarness's test server. Requester actions go straight to the server API with the
 * requester's token, while the helper side is driven by taps, and server state is read back to
 * check each outcome. helperReady must run after launch, because it logs in and installs the
 * ringtone hooks.
 */
package com.example.nvihelp

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.example.nvihelp.start.AppHarness
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class CallJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val harness by lazy { AppHarness(compose) }
    private val requester by lazy { harness.token("requester") }

    private fun sees(text: String) = assertTrue("$text missing in\n${harness.screen()}", harness.shows(text))

    // The requester's phone asks for a remote helper through the server's API.
    private fun ask(): String {
        harness.call(requester, "PUT", "/v1/preferences", JSONObject().put("category", "remote"))
        // Returns the new call's id after settling, so the helper's screen has seen the offer.
        return harness.requestHelp(requester).also { harness.settle() }
    }

    private fun requesterCall() = harness.call(requester, "GET", "/v1/state").getJSONObject("call")

    // The device's default ringtone at an audible volume, played through Android's media player.
    private val players = mutableListOf<MediaPlayer>()

    private fun helperReady() {
        harness.app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        // Records each player the app creates, so tests can see whether the ringtone started.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // Gives the default ringtone a 5,000 ms length, which the shadow player needs before it
        // can prepare that URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(harness.app, Settings.System.DEFAULT_RINGTONE_URI), ShadowMediaPlayer.MediaInfo(5_000, 0))
        harness.login("remote")
        harness.tap("可接听求助")
    }

    @Test
    fun helperAcceptsAndSeesTheRequesterVideo() {
        harness.launch().use {
            helperReady()
            val id = ask()
            sees("张明")
            // Exactly one player exists and rings while the offer is shown; answering stops it.
            assertTrue(players.single().isPlaying)
            harness.tap("接听（远程）")
            sees("通话中")
            sees("等待对方画面…")
            assertFalse(players.single().isPlaying)
            assertEquals("connected", requesterCall().getString("state"))
            val credentials = harness.call(requester, "POST", "/v1/calls/$id/credentials")
            // A second TRTC client joins with the requester's credentials to act as the other
            // party.
            val peer = TRTCCloud.sharedInstance(harness.app).createSubCloud()
            peer.enterRoom(TRTCCloudDef.TRTCParams().apply {
                sdkAppId = credentials.getInt("sdk_app_id"); strRoomId = credentials.getString("room_id")
                userId = credentials.getString("user_id"); userSig = credentials.getString("user_sig")
            }, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL)
            harness.settle(300)
            sees("对方已进入通话")
            peer.enableCustomVideoCapture(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, true)
            peer.sendCustomVideoData(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, TRTCCloudDef.TRTCVideoFrame().apply {
                // A 4×4 I420 frame takes 24 bytes: 16 for luma and 4 for each of the two
                // quarter-size chroma planes.
                pixelFormat = TRTCCloudDef.TRTC_VIDEO_PIXEL_FORMAT_I420; data = ByteArray(24); width = 4; height = 4
            })
            harness.settle(300)
            sees("对方已打开视频")
            assertFalse(harness.shows("等待对方画面…"))
            harness.tap("结束通话")
            sees("求助已结束")
            // Ending from the helper's side leaves the requester's call ended, with reason
            // cancelled.
            assertEquals("ended cancelled", requesterCall().run { getString("state") + " " + getString("reason") })
            peer.exitRoom()
        }
    }

    @Test
    fun helperRejectsMissesAndLosesOffers() {
        harness.launch().use {
            helperReady()
            // With the ringtone switched off, no player is created for the next offer.
            harness.tap("铃声")
            ask()
            assertEquals(emptyList<MediaPlayer>(), players)
            harness.tap("拒绝")
            sees("暂无求助")
            assertEquals("rejected", requesterCall().getString("reason"))

            // Gone before the helper's list catches up: the server's answer is shown.
            val gone = ask()
            // The requester ends the call before the helper answers, so the server refuses the
            // accept.
            harness.call(requester, "POST", "/v1/calls/$gone/end")
            harness.tap("接听（远程）")
            sees("这条求助已失效或已由其他人接听")

            val ended = ask()
            harness.tap("接听（远程）")
            sees("通话中")
            // When the requester ends the call mid-call, the helper sees the cancelled end text.
            harness.call(requester, "POST", "/v1/calls/$ended/end")
            harness.settle()
            sees(endText("cancelled"))
        }
    }

    @Test
    fun requesterVideoWithoutTheCompanionAppWaitsForIt() {
        // A handoff before this start paused navigation, as the companion app's answer would.
        harness.app.getSharedPreferences("help_settings", Context.MODE_PRIVATE).edit().putBoolean("navigation_paused", true).commit()
        harness.launch().use {
            harness.login("requester")
            // The remote helper becomes available and accepts through the API alone, with no
            // second screen.
            harness.call(harness.token("remote"), "POST", "/v1/heartbeat", JSONObject().put("available", true))
            val id = ask()
            harness.call(harness.token("remote"), "POST", "/v1/calls/$id/accept", JSONObject().put("category", "remote"))
            harness.settle(3_000)
            harness.tap("重试视频")
            // Retrying video without the companion app shows the main-app-required state.
            sees(CallVideoState.MAIN_REQUIRED.message)
        }
    }
}
