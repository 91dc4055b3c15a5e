/*
 * Keeps the help service endpoint in the "help_settings" preferences. initialize runs once: it
 * replaces a blank or previous-deployment endpoint with DEFAULT_URL, saves any replaced value
 * under a backup key, and sets a flag so later launches skip the step. read then returns the
 * stored endpoint, or the default when it is missing or blank.
 */
package com.example.nvihelp

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

internal object HelpEndpointSettings {
    const val DEFAULT_URL = "https://assist-primary.example"
    private const val ENDPOINT = "endpoint"
    private const val DEFAULT_MIGRATION = "fixed_endpoint_default_v1"

    // Endpoints of earlier deployments; a saved one of these is replaced by the default once.
    private val previousDeploymentUrls = setOf(
        "https://assist-old-a.example",
        "https://assist-old-b.example",
        "https://assist-old-c.example",
        "https://assist-old-d.example",
        "https://assist-old-e.example",
        "https://10.206.92.190:8443",
        "https://10.158.12.243:8443",
    )

    internal fun initialEndpoint(saved: String?, migrationCompleted: Boolean): String =
        saved?.takeIf { it.isNotBlank() && (migrationCompleted || it.trim().removeSuffix("/") !in previousDeploymentUrls) }
            ?: DEFAULT_URL

    fun initialize(context: Context) {
        val settings = context.getSharedPreferences("help_settings", Context.MODE_PRIVATE)
        if (settings.getBoolean(DEFAULT_MIGRATION, false)) return
        val saved = settings.getString(ENDPOINT, null)
        val selected = initialEndpoint(saved, migrationCompleted = false)
        settings.edit {
            putString(ENDPOINT, selected)
            // The backup is written only when a real, different value was replaced.
            if (!saved.isNullOrBlank() && saved != selected) putString("endpoint_before_fixed_default", saved)
            putBoolean(DEFAULT_MIGRATION, true)
        }
    }

    fun read(settings: SharedPreferences): String =
        settings.getString(ENDPOINT, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_URL
}
