/*
 * Names the four network states a phone can be reported in.
 */
package com.example.nvihelp

enum class PhoneNetwork { ONLINE, NO_INTERNET, OFFLINE, UNKNOWN }
