/*
 * Receives video availability changes and raw frames with their width and height.
 */
package com.example.nvihelp

interface CallVideoSink {
    fun setVideoAvailable(available: Boolean)
    fun frame(data: ByteArray, width: Int, height: Int)
}
