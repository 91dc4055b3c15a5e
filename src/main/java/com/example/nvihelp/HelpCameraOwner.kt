/*
 * Holds MainActivity only weakly, so this object never keeps it alive.
 */
package com.example.nvihelp

import java.lang.ref.WeakReference

object HelpCameraOwner {
    var activity: WeakReference<MainActivity>? = null
}
