/*
 * An IOException that keeps the main camera status string and repeats it in its message.
 */
package com.example.nvihelp

import java.io.IOException

class MainCameraUnavailable(val status: String) :
    IOException("Main camera status: $status")
