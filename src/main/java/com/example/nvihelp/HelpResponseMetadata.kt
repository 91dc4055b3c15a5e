/*
 * Holds the response status and the optional server details returned with it.
 */
package com.example.nvihelp

data class HelpResponseMetadata(
    val status: Int,
    val serverMs: Double?,
    val echoMatches: Boolean?,
    val cfRay: String?,
)
