package com.example.nvihelp

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

/**
 * Runs one session refresh, then starts polling unless the refresh was
 * cancelled or the session was rejected.
 */
suspend fun bootstrapLoginSession(
    refresh: suspend () -> Unit,
    invalidateSession: () -> Unit,
    reportRefreshFailure: (Exception) -> Unit,
    startPolling: () -> Unit,
) {
    // Starts true so an ordinary refresh failure, which returns early, still reaches finally and
    // starts polling.
    var sessionStarted = true
    try {
        refresh()
    } catch (cancelled: CancellationException) {
        sessionStarted = false
        throw cancelled
    } catch (rejected: Exception) {
        if (!isSessionRejection(rejected)) {
            reportRefreshFailure(rejected)
            return
        }
        // A session rejection invalidates the session and rethrows without polling.
        sessionStarted = false
        invalidateSession()
        throw rejected
    } finally {
        // Polling starts only while the coroutine is still active.
        if (sessionStarted && currentCoroutineContext().isActive) {
            startPolling()
        }
    }
}

// Account-session rejections reported by the API.
fun isSessionRejection(error: Throwable): Boolean =
    (error as? ApiException)?.code in listOf("login_expired", "login_required")
