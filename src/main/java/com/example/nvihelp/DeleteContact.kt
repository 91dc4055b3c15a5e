/*
 * Deletes a contact by id, then replaces state with heartbeat()'s result.
 */
package com.example.nvihelp

internal suspend fun MainActivity.deleteContact(id: String) {
    api.request("/v1/contacts/$id", "DELETE")
    state = heartbeat()
}
