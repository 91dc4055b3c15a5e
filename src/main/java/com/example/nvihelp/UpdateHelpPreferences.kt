package com.example.nvihelp

private suspend fun MainActivity.updateHelpPreferences(selected: Set<String>) {
    // Reads state here, before heartbeat() replaces it below.
    api.request("/v1/preferences", "PUT", helpPreferencesBody(state, categories = selected))
    state = heartbeat()
}
