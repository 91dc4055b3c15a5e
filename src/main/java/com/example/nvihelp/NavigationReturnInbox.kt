/*
 * Keeps at most one pending request; each offer replaces it under a new random id, and take
 * consumes a matching id only once.
 */
package com.example.nvihelp

import java.util.UUID

class NavigationReturnInbox {
    private data class Pending(val id: String, val requestedMs: Long)

    private var pending: Pending? = null

    @Synchronized
    fun offer(nowMs: Long): String {
        val id = UUID.randomUUID().toString()
        pending = Pending(id, nowMs)
        return id
    }

    @Synchronized
    fun take(id: String, nowMs: Long): Boolean {
        val request = pending ?: return false
        if (request.id != id) return false
        // Cleared before the age check, so a matching but expired id is still used up.
        pending = null
        return request.requestedMs >= 0 && nowMs >= request.requestedMs &&
            nowMs - request.requestedMs <= 30_000
    }
}
