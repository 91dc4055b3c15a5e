package com.example.nvihelp

internal class StartCallVideoRecovery(private val receiver: MainCameraVideo) {
    /**
     * Hands the (ByteArray, Int, Int) callback straight to capture and returns its result.
     */
    suspend operator fun invoke(p0: (ByteArray, Int, Int) -> Unit) = receiver.capture(p0)
}
