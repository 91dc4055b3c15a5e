/*
 * Keeps a call's camera video recovering. A suspend loop checks camera access, runs one capture
 * session at a time, forwards its frames to the sink, and then waits on a backoff or a wake before
 * trying again. One lock guards the active flag, the generation counter, the current attempt and
 * the reported state. disconnected() and stop() bump the generation, so frames and cleanup from a
 * replaced session are ignored. run() may be called only once, and it calls stop() on exit.
 */
package com.example.nvihelp

import java.util.concurrent.CancellationException
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

internal class RecoveringCallVideo(
    private val access: () -> CameraAccess,
    private val capture: suspend ((ByteArray, Int, Int) -> Unit) -> Unit,
    private val sink: CallVideoSink,
    private val onState: (CallVideoState) -> Unit,
    private val onError: (Exception) -> Unit = {},
) {
    private val lock = Any()
    // Conflated, so any number of retry() calls made before the loop waits collapse into one
    // pending wake.
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private var attempt: Deferred<Unit>? = null
    private var active = true
    private var generation = 0L
    private var state: CallVideoState? = null
    private var started = false

    // Callers hold the lock; a state equal to the last one is not reported again.
    private fun stateLocked(next: CallVideoState) {
        if (state == next) return
        state = next
        onState(next)
    }

    fun retry() { wake.trySend(Unit) }

    fun disconnected() = synchronized(lock) {
        if (!active) return@synchronized
        // The bump makes the live session's frames and its finally block no-ops; cancelling the
        // attempt ends capture, and the wake makes the loop recheck access immediately.
        generation += 1
        sink.setVideoAvailable(false)
        stateLocked(CallVideoState.DISCONNECTED)
        attempt?.cancel()
        retry()
    }

    fun stop() = synchronized(lock) {
        if (!active) return@synchronized
        // Once false, every later disconnected(), stop() and loop check returns early.
        active = false
        generation += 1
        sink.setVideoAvailable(false)
        attempt?.cancel()
        retry()
    }

    suspend fun run() {
        synchronized(lock) {
            check(!started) { "Video recovery already started" }
            started = true
            if (!active) return
            sink.setVideoAvailable(false)
        }
        var backoff = 1_000L
        try {
            while (currentCoroutineContext().isActive) {
                if (synchronized(lock) { !active }) return
                val permission = access()
                if (permission != CameraAccess.READY) {
                    synchronized(lock) {
                        if (!active) return@synchronized
                        stateLocked(
                            if (permission == CameraAccess.DISCONNECTED) CallVideoState.DISCONNECTED else CallVideoState.PERMISSION_REQUIRED
                        )
                    }
                    // Access is not ready, so it is rechecked every second, or sooner on retry().
                    withTimeoutOrNull(1_000) { wake.receive() }
                    continue
                }
                var sawFrame = false
                var next = CallVideoState.RETRYING
                var sessionGeneration = 0L
                if (!synchronized(lock) {
                    if (!active) return@synchronized false
                    stateLocked(CallVideoState.STARTING)
                    // Each session gets a fresh generation that its frame callback and cleanup
                    // compare against.
                    generation += 1
                    sessionGeneration = generation
                    true
                }) return
                try {
                    coroutineScope {
                        // Lazy start lets attempt be published under the lock before capture runs;
                        // if stop() or disconnected() slipped in first, the generation mismatch
                        // cancels it unstarted.
                        val deferred = async(start = CoroutineStart.LAZY) {
                            capture { data, width, height ->
                                synchronized(lock) {
                                    // Frames from an outdated session are dropped.
                                    if (!active || generation != sessionGeneration) return@synchronized
                                    if (!sawFrame) sink.setVideoAvailable(true)
                                    sink.frame(data, width, height)
                                    sawFrame = true
                                    stateLocked(CallVideoState.LIVE)
                                }
                            }
                        }
                        synchronized(lock) {
                            attempt = deferred
                            if (!active || generation != sessionGeneration) deferred.cancel()
                        }
                        deferred.await()
                    }
                } catch (error: CancellationException) {
                    // A cancelled session is absorbed and the loop goes on, but if this coroutine
                    // itself was cancelled, ensureActive rethrows.
                    currentCoroutineContext().ensureActive()
                } catch (error: Exception) {
                    // Known unavailability statuses choose the next state, for example
                    // "waiting_usb" maps to DISCONNECTED; other errors keep RETRYING.
                    if (error is MainCameraUnavailable) {
                        next = when (error.status) {
                            "permission_required" -> CallVideoState.PERMISSION_REQUIRED
                            "handoff_required" -> CallVideoState.MAIN_REQUIRED
                            "waiting_usb", "camera_disconnected" -> CallVideoState.DISCONNECTED
                            "owner_unavailable" -> CallVideoState.MAIN_REQUIRED
                            else -> CallVideoState.RETRYING
                        }
                    }
                    onError(error)
                } finally {
                    // Ends the session unless it was already replaced or stopped.
                    synchronized(lock) {
                        attempt = null
                        if (!active || generation != sessionGeneration) return@synchronized
                        // Retires this session's generation so any late frame is dropped.
                        generation += 1
                        sink.setVideoAvailable(false)
                        stateLocked(next)
                    }
                }
                if (synchronized(lock) { !active }) return
                when (next) {
                    // Waits with no timeout until retry(), disconnected() or stop() sends a wake.
                    CallVideoState.MAIN_REQUIRED -> wake.receive()
                    else -> {
                        if (sawFrame) backoff = 1_000
                        withTimeoutOrNull(backoff) { wake.receive() }
                        // Failed sessions wait 1000, 2000, 4000, then 5000 ms; a session that
                        // showed a frame resets this to 1000.
                        backoff = (backoff * 2).coerceAtMost(5_000)
                    }
                }
            }
        } finally {
            // Ensures the sink is marked unavailable however the loop ends.
            stop()
        }
    }
}
