/*
 * Returns readMainHelpMapFix's result for the activity, adding no steps of its own.
 */
package com.example.nvihelp

internal class SubmitRequestMainFix(private val activity: MainActivity) {
    operator fun invoke() = readMainHelpMapFix(activity)
}
