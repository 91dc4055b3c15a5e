/*
 * Limits help reasons to three known values or manual_request, and maps reasons to Chinese labels.
 */
package com.example.nvihelp

fun safeHelpReason(reason: String): String = when (reason) {
    "crossing", "destination", "explicit_request" -> reason
    else -> "manual_request"
}

fun helpReasonLabel(reason: String): String = when (reason) {
    "crossing" -> "过街时请求帮助"
    "destination" -> "目的地附近需要帮助"
    else -> "用户主动求助"
}
