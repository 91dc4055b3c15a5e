/*
 * Builds a heartbeat from the activity's location, then attaches it with attachHelpMapPosition.
 */
package com.example.nvihelp

internal class SubmitRequestPositionBody(private val activity: MainActivity) {
    operator fun invoke() =
        attachHelpMapPosition(activity, locationHeartbeat(activity.location, false))
}
