/*
 * Tracks the login form's password and remember checkbox, loading any saved password for the
 * current endpoint and username scope. The autofilled flag marks a password that came from the
 * vault, so unticking remember blanks only that value, not one the user typed.
 */
package com.example.nvihelp

// 视图状态机不依赖 Android Context；保存/清除获得显式状态，密码只以普通堆字符串保存
internal class RememberedPasswordForm(private val vault: RememberedPasswordVault) {
    private var scope: String? = null
    private var autofilled = false

    var password: String = ""
        private set
    var remember = false
        private set

    fun restore(endpoint: String, username: String) {
        scope = rememberedPasswordScope(endpoint, username)
        val saved = vault.load(endpoint, username)
        password = saved ?: ""
        remember = saved != null
        autofilled = saved != null
    }

    fun contextChanged(endpoint: String, username: String) {
        // An invalid pair gives a null scope, so two invalid pairs in a row don't reload.
        if (rememberedPasswordScope(endpoint, username) != scope) {
            restore(endpoint, username)
        }
    }

    fun edit(value: String) {
        password = value
        autofilled = false
    }

    fun setRemember(value: Boolean) {
        if (!value) {
            vault.clear()
            if (autofilled) password = ""
            autofilled = false
        }
        remember = value
    }

    fun loginSucceeded(endpoint: String, username: String): Boolean {
        var saved = true
        // If saving fails, remember is turned off and false is returned; the password is blanked
        // either way.
        if (remember) saved = runCatching { vault.save(endpoint, username, password) }.isSuccess
        if (!saved) remember = false
        password = ""
        autofilled = false
        return saved
    }
}
