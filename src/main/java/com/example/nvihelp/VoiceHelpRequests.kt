/*
 * Gives the app one inbox stored in private SharedPreferences. Each call builds a new inbox, so
 * its own @Synchronized guards only that instance; the shared lock serializes calls across
 * instances.
 */
package com.example.nvihelp

import android.content.Context

object VoiceHelpRequests {
    private val lock = Any()

    private fun inbox(context: Context): VoiceHelpRequestInbox {
        val preferences = context.getSharedPreferences("confirmed_help_requests", Context.MODE_PRIVATE)
        // commit() writes synchronously and reports success; a false result makes check throw
        // IllegalStateException.
        return VoiceHelpRequestInbox(
            read = { preferences.getString("inbox", "").orEmpty() },
            write = {
                check(
                    preferences.edit()
                        .putString("inbox", it)
                        .commit()
                ) { "Cannot save help request" }
            }
        )
    }

    fun offer(context: Context, request: ConfirmedHelpRequest, now: Long) =
        synchronized(lock) { inbox(context).offer(request, now) }

    fun take(context: Context, id: String, now: Long) =
        synchronized(lock) { inbox(context).take(id, now) }
}
