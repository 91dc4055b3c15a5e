/*
 * Rejects a call by id, then replaces state with heartbeat()'s result.
 */
package com.example.nvihelp

internal suspend fun MainActivity.rejectCall(id: String) {
    api.request("/v1/calls/$id/reject")
    state = heartbeat()
}
