/*
 * Shared constants for a link between two packages: package and service names, two 64-hex-digit
 * certificate digests, message codes in two separate ranges (1–3 and 101–102), and bundle keys.
 */
package com.example.nvi.camera

object CameraBridgeContract {
    const val MAIN_PACKAGE = "com.example.nvidashboard"
    const val HELP_PACKAGE = "com.example.nvihelp"
    const val MAIN_SERVICE = "com.example.nvidashboard.HelpCameraService"
    const val MAIN_CERT_SHA256 = "73394a2b581531d016e0c09349c7788dd604c94c739d97a73b2da2ff0742de35"
    const val HELP_CERT_SHA256 = "9af6988dbc3a7ed6fcf5734ea839ea68f72b2d53bb2a6c7b9b54becf1bf51d66"
    const val OPEN = 1
    const val CLOSE = 2
    const val STOP = 3
    const val STREAM = 101
    const val STATUS = 102
    const val KEY_STREAM = "stream"
    const val KEY_STATUS = "status"
}
