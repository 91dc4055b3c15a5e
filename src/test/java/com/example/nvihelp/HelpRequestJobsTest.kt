/*
 * Robolectric tests of the requester's help entry: the manual flow up to the companion-app check,
 * voice-confirmed requests handed over by ticket, and the refusal of stale voice consent before
 * anything reaches the server. Time is moved with the main looper, which also drives
 * SystemClock.elapsedRealtime.
 */
package com.example.nvihelp

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ActivityScenario
import com.example.nvihelp.start.AppHarness
import java.time.Duration
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class HelpRequestJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val harness by lazy { AppHarness(compose) }

    private fun sees(text: String) = assertTrue("$text missing in\n${harness.screen()}", harness.shows(text))

    @Test
    fun requesterAsksForHelpUpToTheCompanionCheck() {
        // With location denied, the home screen offers the permission request.
        shadowOf(harness.app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        harness.launch().use { scenario ->
            harness.login("requester")
            sees("尚未收到可用的计划路线")
            harness.tap("授权定位以共享当前位置")
            scenario.onActivity {
                // Both location permissions are requested, fine first.
                assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
            }
            harness.tap("求助")
            sees("请先添加或选择家属联系人")
            harness.tap("李芳")
            harness.tap("求助")
            // The flow stops at the companion-app check.
            sees("请先安装配套的 NVI main")
        }
    }

    /**
     * Opens MainActivity with a confirmed help request id in the internal extra.
     */
    private fun ticket(id: String) = ActivityScenario.launch<MainActivity>(
        Intent(harness.app, MainActivity::class.java).putExtra("com.example.nvihelp.internal.confirmed_help_ticket", id),
    )

    // The TTS engine answers its binding, as Android's would.
    private fun engineReady() = ShadowTextToSpeech.getLastTextToSpeechInstance().also {
        // Reports a successful engine start to the app's init listener.
        shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS)
        harness.settle()
    }

    @Test
    fun voiceConfirmedRequestGoesOnToAskForHelp() {
        // The first launch only logs in and picks the family contact, then closes.
        harness.launch().use { harness.login("requester"); harness.tap("李芳") }
        VoiceHelpRequests.offer(harness.app, ConfirmedHelpRequest("v1", "crossing", SystemClock.elapsedRealtime()), SystemClock.elapsedRealtime())
        ticket("v1").use {
            sees("正在跳转帮助")
            val tts = engineReady()
            // The entry announcement is the first text spoken.
            assertEquals("正在跳转帮助", shadowOf(tts).spokenTextList.first())
            sees("请先安装配套的 NVI main")
        }
        // Opening the same id again finds nothing to take.
        ticket("v1").use { sees("求助确认已失效或已处理，请重新确认") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // Confirmed 29,000 ms ago, the request is within the 30,000 ms window when offered, yet
        // the screen ends on the timed-out message.
        val confirmed = SystemClock.elapsedRealtime() - 29_000
        VoiceHelpRequests.offer(harness.app, ConfirmedHelpRequest("v2", "crossing", confirmed), SystemClock.elapsedRealtime())
        ticket("v2").use {
            harness.settle()
            engineReady()
            sees("求助确认已超时，未发起呼叫。请重新求助或返回恢复导航")
        }
    }

    @Test
    fun submitRequestRefusesStaleConsentBeforeSending() {
        // Advances the clock 31 s so the stale timestamp below is positive and only its age makes
        // it stale.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        harness.launch().use { scenario ->
            harness.login("requester")
            harness.tap("李芳")
            scenario.onActivity {
                val stale = ConfirmedHelpRequest("k1", "crossing", SystemClock.elapsedRealtime() - 30_001)
                // Calls submitRequest directly with consent 30,001 ms old, just past the window.
                it.lifecycleScope.launch { it.submitRequest("k1", stale, HelpRequestTarget.from(it.state)!!) }
            }
            harness.settle()
            sees("语音求助确认已超时，请重新确认。可按恢复导航返回")
            // The refusal comes before sending, so the server holds no call.
            assertTrue(harness.call(harness.token("requester"), "GET", "/v1/state").isNull("call"))
        }
    }
}
