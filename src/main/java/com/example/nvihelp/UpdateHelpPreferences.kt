/*
 * Saves the selected preference set, merged with current state, then refreshes state from
 * heartbeat().
 */
package com.example.nvihelp

internal suspend fun MainActivity.updateHelpPreferences(selected: Set<String>) {
    api.request("/v1/preferences", "PUT", helpPreferencesBody(state, selected = selected))
    state = heartbeat()
}
