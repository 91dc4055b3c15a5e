/*
 * Returns readHelpNavigation's result for the activity, adding no steps of its own.
 */
package com.example.nvihelp

internal class SubmitRequestNavigation(private val activity: MainActivity) {
    operator fun invoke() = readHelpNavigation(activity)
}
