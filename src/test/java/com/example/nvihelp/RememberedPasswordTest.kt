/*
 * Tests the remembered-password vault and form directly, against the AndroidKeyStore provider that
 * setup installs and the remembered_password preferences. A password is saved only after a
 * successful login with remember on, and it is sealed for one endpoint and username. A blob that
 * fails to open is deleted along with its key. Size limits, the remember switch and switching
 * users are covered too.
 */
package com.example.nvihelp

import android.content.Context
import com.example.stubs.AndroidKeyStoreStandIn
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RememberedPasswordTest {
    private val endpoint = "https://help.example.com"
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val blobs get() = context.getSharedPreferences("remembered_password", Context.MODE_PRIVATE)

    @Before
    fun installKeystore() = AndroidKeyStoreStandIn.install()

    /**
     * A fresh form on each call, restored for one endpoint and username, so every read goes
     * through the stored blob.
     */
    private fun form(username: String, at: String = endpoint) =
        RememberedPasswordForm(rememberedPasswordVault(context)).apply { restore(at, username) }

    /**
     * Returns loginSucceeded's result, which is true when the vault stored the password.
     */
    private fun remember(username: String, password: String) = form(username).run {
        setRemember(true)
        edit(password)
        loginSucceeded(endpoint, username)
    }

    @Test
    fun blobChangedByHandIsClearedAndGivesNoPassword() {
        assertTrue(remember("alice", "秘密123"))
        assertEquals("秘密123", form("alice").password)
        val blob = blobs.getString("blob", null)!!
        // Changes one character ten from the end, A to B and anything else to A, so the stored
        // text always differs.
        val at = blob.length - 10
        val tampered = blob.substring(0, at) + (if (blob[at] == 'A') 'B' else 'A') + blob.substring(at + 1)
        assertTrue(blobs.edit().putString("blob", tampered).commit())

        val form = form("alice")
        assertEquals("", form.password)
        assertFalse(form.remember)
        assertNull(blobs.getString("blob", null))
        // The key store is empty afterwards, so a failed open removes the key as well as the blob.
        assertEquals(0, KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.size())

        // Moved under another account's scope it fails too: the scope is authenticated data.
        assertTrue(remember("alice", "pw"))
        val alice = rememberedPasswordScope(endpoint, "alice")!!
        // Swaps the scope string inside the blob for bob's, so only the account the blob claims to
        // belong to changes.
        val moved = blobs.getString("blob", null)!!.replace(alice, rememberedPasswordScope(endpoint, "bob")!!)
        assertTrue(blobs.edit().putString("blob", moved).commit())
        assertEquals("", form("bob").password)
        assertNull(blobs.getString("blob", null))
    }

    @Test
    fun passwordBelongsToItsEndpointAndUsername() {
        assertTrue(remember("alice", "pw"))
        val form = form("alice")
        // Switching to another user hides the password and turns remember off, but the blob stays,
        // as the return to alice below shows.
        form.contextChanged(endpoint, "bob")
        assertEquals("", form.password)
        assertFalse(form.remember)
        assertEquals("", form("alice", "https://other.example.com").password)
        // Other accounts leave the blob alone; surrounding whitespace is the same account.
        form.contextChanged(endpoint, " alice ")
        assertEquals("pw", form.password)
    }

    @Test
    fun saveRefusesEmptyAndOversizedPasswordsWithoutTouchingTheSavedOne() {
        val vault = rememberedPasswordVault(context)
        vault.save(endpoint, "alice", "x".repeat(8192))
        // 2,731 of these characters are far fewer than 8,192 characters, but they take 8,193 bytes
        // in UTF-8, one more than the 8,192 x's use.
        assertThrows(IllegalArgumentException::class.java) { vault.save(endpoint, "alice", "好".repeat(2731)) }
        assertThrows(IllegalArgumentException::class.java) { vault.save(endpoint, "alice", "") }
        // The refused saves left the earlier 8,192-character password in place.
        assertEquals(8192, vault.load(endpoint, "alice")?.length)
    }

    @Test
    fun formSwitchAndFailedSave() {
        val tooLong = form("alice").apply { setRemember(true); edit("x".repeat(8193)) }
        // A save the vault refuses turns remember off; the password is dropped either way.
        assertFalse(tooLong.loginSucceeded(endpoint, "alice"))
        assertFalse(tooLong.remember)
        assertEquals("", tooLong.password)

        assertTrue(remember("alice", "pw"))
        val form = form("alice")
        // Switching off forgets the saved password and drops the autofilled one, not a typed one.
        form.setRemember(false)
        assertEquals("", form.password)
        assertNull(blobs.getString("blob", null))
        form.edit("typed")
        form.setRemember(false)
        assertEquals("typed", form.password)
    }
}
