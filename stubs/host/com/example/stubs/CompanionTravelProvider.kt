// Stands in for the companion navigation app's (com.example.nvidashboard) travel content provider,
// only for the calls the help app makes without the signature check: snapshot,
// apply_confirmed_proposal and destination_distance. It keeps its own favourites, current destination
// (WGS84), route and next destination, which the start or a test sets up and confirmed proposals change.
package com.example.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric

class CompanionTravelProvider : ContentProvider() {
    var favorites = JSONArray() // {id, name, lat, lon, system}
    var destination: JSONObject? = null // {name, lat, lon}
    var route = JSONArray() // {lat, lon}
    var paused = false
    var cancelEpoch = 0L
    var nextDestination: JSONObject? = null
    private val applied = mutableSetOf<String>()

    override fun onCreate() = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = synchronized(this) {
        val reply = when (method) {
            "snapshot" -> JSONObject().put("favorites", JSONArray(favorites.toString()))
                .put("destination", destination?.optString("name").orEmpty()).put("route", JSONArray(route.toString()))
                .put("paused", paused).put("cancel_epoch", cancelEpoch).put("next_destination", nextDestination)
            "apply_confirmed_proposal" -> apply(arg.orEmpty(), extras?.getString("kind").orEmpty(), JSONObject(extras?.getString("payload") ?: "{}"))
            "destination_distance" -> JSONObject().apply {
                val d = destination ?: return@apply
                put("metres", StubCareApi.metres(extras!!.getDouble("lat"), extras.getDouble("lon"), d.getDouble("lat"), d.getDouble("lon")))
            }
            else -> return null
        }
        Bundle().apply { putString("json", reply.toString()) }
    }

    // A proposal applied once answers ok again without applying it twice. An edited favourite must
    // still be as the family member saw it ("expected").
    private fun apply(id: String, kind: String, payload: JSONObject): JSONObject {
        if (id in applied) return JSONObject().put("ok", true)
        val place = JSONObject().put("name", payload.getString("name")).put("lat", payload.getDouble("lat"))
            .put("lon", payload.getDouble("lon")).put("system", payload.optString("system"))
        when (kind) {
            "destination" -> nextDestination = place
            "favorite" -> {
                val index = (0 until favorites.length()).firstOrNull { favorites.getJSONObject(it).optString("id") == payload.optString("id") }
                if (payload.has("id") && (index == null || !same(favorites.getJSONObject(index), payload.getJSONObject("expected")))) {
                    return JSONObject().put("ok", false).put("error", "favorite_changed")
                }
                if (index == null) favorites.put(place.put("id", "f$id")) else favorites.put(index, place.put("id", payload.getString("id")))
            }
            else -> return JSONObject().put("ok", false).put("error", "unsupported_kind")
        }
        applied += id
        return JSONObject().put("ok", true)
    }

    private fun same(a: JSONObject, b: JSONObject) = a.optString("name") == b.optString("name") &&
        a.optString("system") == b.optString("system") && a.optDouble("lat") == b.optDouble("lat") && a.optDouble("lon") == b.optDouble("lon")

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "com.example.nvidashboard.travel"

        /** Registers a fresh provider with Robolectric's content resolver (call inside the sandbox). */
        @JvmStatic
        fun register(): CompanionTravelProvider = Robolectric.setupContentProvider(CompanionTravelProvider::class.java, AUTHORITY)
    }
}
