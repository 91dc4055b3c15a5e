/*
 * Reports the state of the phone's default network as a `PhoneNetwork` value. It uses a
 * `ConnectivityManager` that must be set by `initialize`.
 */
package com.example.nvihelp

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object HelpNetwork {
    @Volatile
    private var manager: ConnectivityManager? = null

    fun initialize(context: Context) {
        manager = context.applicationContext.getSystemService(ConnectivityManager::class.java)
    }

    fun state(): PhoneNetwork {
        // Before `initialize`, the state is `UNKNOWN`.
        val connectivity = manager ?: return PhoneNetwork.UNKNOWN
        return runCatching {
            // This `return` leaves `state()` itself, so no active network reports `OFFLINE`.
            val active = connectivity.activeNetwork ?: return PhoneNetwork.OFFLINE
            val capabilities = connectivity.getNetworkCapabilities(active)
                ?: return PhoneNetwork.OFFLINE
            // A network that is connected but not validated is reported as `NO_INTERNET`.
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                PhoneNetwork.ONLINE
            } else {
                PhoneNetwork.NO_INTERNET
            }
        }.getOrDefault(PhoneNetwork.UNKNOWN)
    }
}
