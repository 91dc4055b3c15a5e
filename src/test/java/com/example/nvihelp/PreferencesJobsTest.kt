/*
 * Drives the app through AppHarness to check settings a user changes on screen, then reads back
 * what the help server stored through its state endpoint. The requester test picks help
 * categories, saves a search radius, and adds and removes contacts. The helper test flips the
 * receiving switches, saves a radius and a call limit, then logs out and in again. The voice test
 * seeds a paused-navigation flag and a speech recognition service before launch, then plays
 * recognizer callbacks and the reply from the resume activity of another package.
 */
package com.example.nvihelp

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.example.nvihelp.start.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class PreferencesJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Built on first use inside a test, so each test gets its own harness, server and settings; in
     * the voice test, the read of h.app is that first use.
     */
    private val h by lazy { AppHarness(compose) }

    private fun sees(vararg texts: String) = texts.forEach { assertTrue("$it missing in\n${h.screen()}", it in h.screen()) }
    /**
     * Logs in again through the API for a fresh token on every call and returns the stored state
     * for that user, whatever the screen shows.
     */
    private fun server(user: String) = h.call(h.token(user), "GET", "/v1/state")

    @Test
    fun requesterChangesPreferencesAndContacts() {
        h.launch().use {
            h.login("requester")
            h.tap("李芳")
            h.node("李芳").assertIsSelected()
            h.tap("远程志愿者")
            h.node("远程志愿者").assertIsSelected()
            sees("全部家属")
            h.type("求助半径（米，50–5000）", "800")
            h.tap("保存求助半径")
            val prefs = server("requester").getJSONObject("preferences")
            assertEquals(800, prefs.getInt("radius"))
            // The array is compared as text, so the order family then remote matters, not just
            // which categories are present.
            assertEquals("[\"family\",\"remote\"]", prefs.getJSONArray("categories").toString())
            h.type("手机号", "13900000000")
            h.tap("添加联系人")
            sees("未找到这个手机号对应的用户")
            h.type("手机号", "13800000005")
            h.tap("添加联系人")
            sees("陈静")
            h.tap("删除陈静")
            assertFalse("陈静" in h.screen())
            // One contact is added and that same one deleted, so the one left on the server was
            // there before the test.
            assertEquals(1, server("requester").getJSONArray("contacts").length())
        }
    }

    @Test
    fun helperSwitchesSettingsThenLogsOutAndInAndOpensCare() {
        h.launch().use {
            h.login("helper2")
            // Each of the four switches starts off, so one tap must turn it on; the ringtone
            // starts on, so one tap turns it off.
            listOf("可接听求助", "远程帮助", "附近帮助", "后台接听").forEach { h.tap(it); h.node(it).assertIsOn() }
            h.tap("铃声")
            h.node("铃声").assertIsOff()
            sees("后台接听服务运行中")
            // 40 is under the 50 m minimum, so the save is refused and the range message shows;
            // 800 is then accepted.
            h.type("帮助半径（米，50–5000）", "40")
            h.tap("保存帮助半径")
            sees("50–5000 米")
            h.type("帮助半径（米，50–5000）", "800")
            h.tap("保存帮助半径")
            // Minutes on screen become seconds on the server: 10 × 60 = 600 for call_seconds.
            h.type("通话时长上限（分钟，1–60）", "10")
            h.tap("保存通话时长")
            val state = server("helper2")
            val user = state.getJSONObject("user")
            assertTrue(user.getBoolean("available") && user.getBoolean("remote") && user.getBoolean("nearby"))
            assertEquals(800, user.getInt("helper_radius"))
            assertEquals(600, state.getJSONObject("preferences").getInt("call_seconds"))
            assertFalse(h.app.getSharedPreferences("help_settings", Context.MODE_PRIVATE).getBoolean("ringtone", true))
            h.tap("退出登录")
            h.login("helper2")
            sees("陈静 · 帮助者")
            h.tap("出行关怀")
            sees("独立出行，让家人少一份牵挂")
            h.close()
        }
    }

    @Test
    fun voiceShortcutCardAndReturnToNavigation() {
        // Reading h.app builds the harness, which grants RECORD_AUDIO, so the denial below comes
        // after that grant and wins; the flag is set before launch so the resume card shows.
        val settings = h.app.getSharedPreferences("help_settings", Context.MODE_PRIVATE)
        settings.edit().putBoolean("navigation_paused", true).commit()
        // The phone offers a speech recognition service.
        val service = ComponentName("com.example.recognizer", "com.example.recognizer.Service")
        shadowOf(h.app.packageManager).apply {
            addServiceIfNotPresent(service)
            addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        shadowOf(h.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        h.launch().use { scenario ->
            h.login("requester")
            sees("恢复导航", "语音助手 · 待授权")
            h.tap("授权")
            // Exactly one permission is requested, the microphone one; single() fails if another
            // is bundled in.
            scenario.onActivity { assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(it).lastRequestedPermission.requestedPermissions.single()) }
            shadowOf(h.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            h.settle()
            h.tap("语音助手开关")
            sees("语音助手 · 已关闭")
            h.tap("语音助手开关")
            sees("语音助手 · 准备中")
            // Plays one recognition: the newest recognizer gets ready and hears the
            // return-to-navigation phrase, the app must start the resume activity for a result,
            // and that activity's reply goes back with the given code and data.
            fun say(result: Int, data: Intent?) {
                shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).apply {
                    triggerOnReadyForSpeech(Bundle())
                    triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("返回导航")) })
                }
                h.settle()
                scenario.onActivity {
                    val resume = shadowOf(it).nextStartedActivityForResult
                    assertEquals("com.example.nvidashboard.ResumeNavigationActivity", resume.intent.component!!.className)
                    shadowOf(it).receiveResult(resume.intent, result, data)
                }
                h.settle()
            }
            // A cancelled reply carrying navigation_resume_error shows its message; an OK reply
            // with no data then clears navigation_paused.
            say(Activity.RESULT_CANCELED, Intent().putExtra("navigation_resume_error", "相机仍被占用"))
            sees("相机仍被占用")
            h.settle(3_500)
            say(Activity.RESULT_OK, null)
            assertFalse(settings.getBoolean("navigation_paused", true))
        }
    }
}
