/*
 * Names the stages that HelpNetworkSnapshot reports as the current stage.
 */
package com.example.nvihelp

enum class HelpNetworkStage {
    STARTING,
    DNS,
    CONNECT,
    TLS,
    SENDING,
    WAITING_RESPONSE,
    READING_RESPONSE
}
