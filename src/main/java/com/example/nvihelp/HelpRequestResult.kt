/*
 * Sorts a request's outcome into an HTTP response, a transport error or an application error.
 */
package com.example.nvihelp

enum class HelpRequestResult {
    HTTP,
    TRANSPORT_ERROR,
    APPLICATION_ERROR
}
