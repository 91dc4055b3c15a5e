/*
 * Runs a state request and hands its reply or error to the callbacks only if no mutation began
 * while it was in flight, using a generation counter that mutationStarted bumps before each
 * action.
 */
package com.example.nvihelp

import kotlinx.coroutines.CancellationException
import org.json.JSONObject

/**
 * Keeps a poll from overwriting the state an action just set: a reply requested before the latest
 * mutation started is dropped.
 */
internal class StateRefreshGate {
    @Volatile
    private var generation = 0L

    fun mutationStarted() {
        generation++
    }

    suspend fun refresh(
        shouldSkip: () -> Boolean,
        request: suspend () -> JSONObject,
        onSuccess: (JSONObject) -> Unit,
        onFailure: (Exception) -> Unit,
    ) {
        if (shouldSkip()) return
        // Taken after the skip check: if started is 3 and an action bumps the count to 4
        // mid-request, both callbacks are skipped.
        val started = generation
        val reply = try {
            request()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (generation == started) onFailure(error)
            return
        }
        if (generation == started) onSuccess(reply)
    }
}
