/*
 * Gives the whole process one shared inbox and a fixed string.
 */
package com.example.nvihelp

object NavigationReturnRequests {
    const val INTERNAL_TICKET = "com.example.nvihelp.internal.navigation_return_ticket"
    val inbox = NavigationReturnInbox()
}
