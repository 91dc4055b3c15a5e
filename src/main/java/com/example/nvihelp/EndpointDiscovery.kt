/*
 * Builds the discovery client from helpHttpClient(), the same source used for help requests.
 */
package com.example.nvihelp

import okhttp3.OkHttpClient

fun discoveryHttpClient(): OkHttpClient = helpHttpClient()
