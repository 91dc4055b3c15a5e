/*
 * Pairs bind, which receives a consumer of an optional callback and returns a Boolean, with
 * unbind.
 */
package com.example.nvihelp

interface MainCameraStopTransport {
    fun bind(connected: ((() -> Unit)?) -> Unit): Boolean
    fun unbind()
}
