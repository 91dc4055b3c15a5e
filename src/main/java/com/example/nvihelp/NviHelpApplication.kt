/*
 * Initialises endpoint settings, then network diagnostics, when the application process starts.
 */
package com.example.nvihelp

import android.app.Application

class NviHelpApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        HelpEndpointSettings.initialize(this)
        HelpNetworkDiagnostics.initialize(this)
    }
}
