/*
 * Suspends on the activity's heartbeat call and returns its result unchanged.
 */
package com.example.nvihelp

internal class StartPollingHeartbeat(private val activity: MainActivity) {
    suspend operator fun invoke() = activity.heartbeat()
}
