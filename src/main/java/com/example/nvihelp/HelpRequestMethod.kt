/*
 * Lists seven standard HTTP request methods as constants.
 */
package com.example.nvihelp

enum class HelpRequestMethod {
    GET,
    POST,
    PUT,
    PATCH,
    DELETE,
    HEAD,
    OPTIONS
}
