/*
 * Checks on screen that a remembered password fills the login form only for its own username, and
 * that it survives a new launch until the switch is turned off, after which later launches stay
 * empty.
 */
package com.example.nvihelp

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.example.nvihelp.start.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RememberPasswordJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val h by lazy { AppHarness(compose) }

    /**
     * Reads the password field's value from the screen dump, where its label sits in quotes
     * followed by its text in brackets.
     */
    private fun password() = Regex("\"密码\" \\[(.*)]").find(h.screen())!!.groupValues[1]

    @Test
    fun rememberedPasswordFillsTheFormUntilSwitchedOff() {
        h.launch().use {
            h.type("用户名", "requester")
            h.tap("记住密码")
            h.login("requester")
            assertTrue(h.shows("已登录"))
            h.tap("退出登录")
            val filled = password()
            // Seven characters, the length of the harness's default login password.
            assertEquals(7, filled.length)
            h.type("用户名", "family")
            assertEquals("", password())
            h.type("用户名", "requester")
            assertEquals(filled, password())
        }
        h.launch().use {
            assertEquals(7, password().length)
            h.tap("记住密码")
            assertEquals("", password())
        }
        h.launch().use { assertEquals("", password()) }
    }
}
