/*
 * Starting call video only calls run on the given recovery object.
 */
package com.example.nvihelp

internal class StartCallVideo(private val recovery: RecoveringCallVideo) {
    suspend operator fun invoke() {
        recovery.run()
    }
}
