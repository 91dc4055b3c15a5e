package com.example.nvihelp

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

internal class ReturnToNavigationReleased(
    private val endCall: Job?,
    private val activity: MainActivity
) {
    // Waits until the call, nearby session, pending request and camera work have all finished.
    suspend operator fun invoke(): Boolean {
        endCall?.join()
        activity.awaitNearbyEnd()
        // Polls every 50 ms with no timeout, so it stays suspended while either flag remains set.
        while (activity.requestSubmitting || activity.joiningId != null) delay(50)
        activity.camera?.join()
        activity.cameraOwnerCleanup?.join()
        return true
    }
}
