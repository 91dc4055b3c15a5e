/*
 * Sorts help requests into five kinds, one constant for each.
 */
package com.example.nvihelp

enum class HelpRequestKind {
    HEALTH,
    DISCOVERY,
    LOGIN,
    STATE,
    PROBE
}
