/*
 * Passes the frame callback unchanged to capture and returns its result.
 */
package com.example.nvihelp

internal class StartCallVideoRecovery(private val receiver: MainCameraVideo) {
    suspend operator fun invoke(onFrame: (ByteArray, Int, Int) -> Unit) = receiver.capture(onFrame)
}
