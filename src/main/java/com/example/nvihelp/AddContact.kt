/*
 * Posts phone as a new contact, refreshes state, then runs onSuccess.
 */
package com.example.nvihelp

import org.json.JSONObject

internal suspend fun MainActivity.addContact(phone: String, onSuccess: () -> Unit) {
    api.request("/v1/contacts", body = JSONObject().put("phone", phone))
    state = heartbeat()
    onSuccess()
}
