/*
 * Holds a single token string in a private preferences file; an empty token deletes the key, and
 * load turns a missing value into an empty string.
 */
package com.example.nvihelp

import android.content.Context

// Keeps the session token across starts; saving "" logs the device out.
class TokenVault(context: Context) {
    private val prefs = context.getSharedPreferences("help_session", Context.MODE_PRIVATE)

    fun load(): String = prefs.getString("token", "").orEmpty()

    fun save(token: String) {
        prefs.edit().apply { if (token.isEmpty()) remove("token") else putString("token", token) }.apply()
    }
}
