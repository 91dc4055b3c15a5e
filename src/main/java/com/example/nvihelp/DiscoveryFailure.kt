/*
 * Reasons why finding the help endpoint can fail, carried by DiscoveryProblem.
 */
package com.example.nvihelp

enum class DiscoveryFailure { OFFLINE, INVALID_REPLY, HTTP, CONNECTION }
