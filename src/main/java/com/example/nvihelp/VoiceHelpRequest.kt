/*
 * Validates help categories and checks whether a confirmed help request may go ahead, working from
 * a JSON state object and returning a short error code or null. Categories always come back in the
 * order family, remote, nearby, whatever order they arrived in. helpPreferencesBody builds the
 * request body: a single "category" field in single-category mode, or a "categories" array when a
 * selection is passed or the target is family-all.
 */
package com.example.nvihelp

import org.json.JSONArray
import org.json.JSONObject

internal val helpCategoryOrder = listOf("family", "remote", "nearby")

/**
 * Yields null when no consent is given; otherwise it yields the expiry code if the consent belongs
 * to another key or is no longer fresh.
 */
internal fun helpRequestFreshnessProblem(key: String, consent: ConfirmedHelpRequest?, nowMs: Long) =
    if (consent != null && (consent.id != key || !consent.fresh(nowMs))) "voice_help_expired" else null

internal fun helpCategories(value: JSONArray?): Set<String>? {
    // A missing array, an empty one or one with more than three entries is rejected; unknown or
    // repeated names are rejected next.
    if (value == null || value.length() !in 1..3) return null
    val values = (0 until value.length()).map(value::optString)
    if (values.any { it !in helpCategoryOrder } || values.distinct().size != values.size) return null
    // The set follows helpCategoryOrder, not the input order, so ["nearby","family"] becomes
    // {family, nearby}.
    return helpCategoryOrder.filterTo(linkedSetOf(), values::contains)
}

internal fun supportsMultiHelp(state: JSONObject) =
    state.optJSONObject("features")?.optBoolean("multi_category_help") == true

/**
 * The checks run in order and the first failure wins; null means the request can be sent.
 */
internal fun confirmedHelpProblem(state: JSONObject): String? {
    if (state.optJSONObject("user")?.optBoolean("requester") != true) return "requester_required"
    if (state.optJSONObject("call")?.optString("state") in setOf("ringing", "connected")) return "already_in_call"
    val target = HelpRequestTarget.from(state) ?: return "help_preferences_unavailable"
    if (target.familyAll && !supportsMultiHelp(state)) return "multi_category_unsupported"
    // A family-all target or a non-family target needs no chosen contact.
    if (target.familyAll || target.category != "family") return null
    val contacts = state.optJSONArray("contacts") ?: JSONArray()
    // A single family target must name a contact whose id appears in the state's contacts array.
    return if (target.contact != null && (0 until contacts.length()).any { value ->
            contacts.optJSONObject(value)?.optString("id") == target.contact
        }) null else "select_family_contact"
}

internal fun helpPreferencesBody(
    state: JSONObject,
    selected: Set<String>? = null,
    radius: Int? = null,
    callSeconds: Int? = null
): JSONObject {
    val preferences = state.optJSONObject("preferences") ?: throw ApiException("help_preferences_unavailable")
    val target = HelpRequestTarget.from(state) ?: throw ApiException("help_preferences_unavailable")
    val categories = selected ?: target.categories
    if (categories.isEmpty() || categories.any { it !in helpCategoryOrder }) {
        throw ApiException("select_help_category")
    }
    // Multi-category form is used when the caller passes a selection or the target is family-all.
    val request = selected != null || target.familyAll
    if (request && !supportsMultiHelp(state)) throw ApiException("multi_category_unsupported")
    // Radius falls back to the stored preference, then to 100.
    return JSONObject()
        .put("radius", radius ?: preferences.optInt("radius", 100))
        .put(
            if (request) "categories" else "category",
            if (request) JSONArray(helpCategoryOrder.filter(categories::contains)) else target.category
        )
        .apply { callSeconds?.let { put("call_seconds", it) } }
}

internal fun offeredHelpCategories(offer: JSONObject) =
    if (offer.has("eligible_categories")) {
        helpCategories(offer.optJSONArray("eligible_categories"))
    } else {
        // Without eligible_categories, the one category is kept only if it is known, so a missing
        // or unknown category gives an empty set.
        setOf(offer.optString("category")).filterTo(linkedSetOf(), helpCategoryOrder::contains)
    } ?: emptySet()

/**
 * Family is preferred over remote; a nearby-only offer gives null.
 */
internal fun remoteAcceptCategory(categories: Set<String>): String? = when {
    "family" in categories -> "family"
    "remote" in categories -> "remote"
    else -> null
}
