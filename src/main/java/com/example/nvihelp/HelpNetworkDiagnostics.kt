package com.example.nvihelp

import android.content.Context

object HelpNetworkDiagnostics {
    /**
     * Until initialize runs, records stay in memory only and are not persisted.
     */
    private var buffer = HelpDiagnosticsBuffer()
    private var initialized = false

    @Synchronized
    fun initialize(context: Context) {
        // Later calls are ignored so the restored buffer is never replaced.
        if (initialized) return
        val prefs = context.applicationContext
            .getSharedPreferences("help_network_diagnostics", Context.MODE_PRIVATE)
        // Restore saved records and persist every change back to preferences.
        buffer = HelpDiagnosticsBuffer(prefs.getString("records", "").orEmpty()) {
            prefs.edit().putString("records", it).apply()
        }
        initialized = true
    }

    @Synchronized
    fun record(record: HelpDiagnosticRecord) {
        buffer.add(record)
    }

    @Synchronized
    fun report(): String = buffer.report()

    @Synchronized
    fun clear() {
        buffer.clear()
    }
}
