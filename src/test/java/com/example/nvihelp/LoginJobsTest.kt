/*
 * Drives the whole app through AppHarness under Robolectric: login and logout for both roles,
 * screen updates after server-side changes, refusal of a wrong password or a non-https address,
 * the four-step connection diagnostics in both probe modes, and a token revoked on the server.
 * Each test runs inside use, so the launched scenario closes even when an assertion fails. Changes
 * made directly through h.call appear on screen only after h.settle.
 */
package com.example.nvihelp

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.example.nvihelp.start.AppHarness
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Lazy, so the harness is built on first use inside a test, after JUnit has applied the
     * compose rule.
     */
    private val h by lazy { AppHarness(compose) }

    /**
     * The failure message is built from a second read of the screen, so a missing text reports
     * everything that was shown at that moment.
     */
    private fun sees(vararg texts: String) = texts.forEach { assertTrue("$it missing in\n${h.screen()}", it in h.screen()) }

    @Test
    fun requesterAndHelperLogInPollAndLogOut() {
        h.launch().use {
            h.login("requester")
            sees("张明 · 求助者", "李芳")
            // The contact is added through the API rather than the UI, so the name that appears
            // after settling proves the list refreshes from server state.
            h.call(h.token("requester"), "POST", "/v1/contacts", JSONObject().put("phone", "13800000005"))
            h.settle()
            sees("陈静")
            h.tap("退出登录")
            sees("已退出登录", "登录")
            h.login("remote")
            sees("王磊 · 帮助者")
            h.call(h.token("remote"), "PUT", "/v1/capabilities", JSONObject().put("nearby", true))
            h.settle()
            h.node("附近帮助").assertIsOn()
        }
    }

    @Test
    fun wrongPasswordAndPlainHttpEndpointAreRefused() {
        h.launch().use {
            h.login("requester", "wrong")
            sees("请检查账号密码或重新登录")
            // Only the scheme differs from the working address, so the refusal that follows comes
            // from the https rule and not from a bad host.
            h.type("服务地址", h.server.url.replace("https://", "http://"))
            h.login("requester")
            sees("服务地址无效，应以 https:// 开头，请核对地址")
        }
    }

    @Test
    fun diagnosticsRunFourChecksInBothModes() {
        h.launch().use {
            h.tap("连接诊断 ▾")
            for ((button, title) in listOf("检测当前设置" to HelpProbeMode.STANDARD.title, "强制 HTTP/1.1" to HelpProbeMode.HTTP1.title)) {
                h.tap(button)
                // Each mode makes four requests against the test server, so it is given 3,000 ms
                // to settle instead of the default.
                h.settle(3_000)
                sees(title, "1. GET 成功", "2. GET 成功", "3. POST 成功", "4. POST 成功")
            }
        }
    }

    @Test
    fun revokedTokenEndsInLoginForm() {
        h.launch().use {
            h.login("requester")
            // Logs out on the server with the token the app stored in TokenVault, so the app still
            // holds a dead token; its next exchange must drop it back to the login form.
            h.call(TokenVault(h.app).load(), "POST", "/v1/logout")
            h.settle(3_000)
            sees("登录已失效", "用户名", "密码")
        }
    }
}
