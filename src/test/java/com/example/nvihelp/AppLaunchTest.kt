/*
 * Robolectric test that launches the app through AppHarness and checks that the first screen is
 * the login form, with its prompt, address, user and password labels, login button and the harness
 * server's URL.
 */
package com.example.nvihelp

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.example.nvihelp.start.AppHarness
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launcherOpensLoginScreen() {
        val harness = AppHarness(compose)
        harness.launch().use {
            val screen = harness.screen()
            listOf("请登录以使用帮助服务", "服务地址", "用户名", "密码", "登录", harness.server.url).forEach {
                assertTrue("$it missing in\n$screen", it in screen)
            }
        }
    }
}
