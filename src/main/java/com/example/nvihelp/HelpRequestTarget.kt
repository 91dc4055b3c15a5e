/*
 * Turns a saved help preference into a target and writes the expected selection into an outgoing
 * request body. from reads the "preferences" object and, when family_all includes family, the
 * state's "contacts" list, and returns null when the preference cannot be used. The properties and
 * expectedSelection then read only the built instance.
 */
package com.example.nvihelp

import org.json.JSONArray
import org.json.JSONObject

data class HelpRequestTarget(
    val category: String,
    val contact: String?,
    val categories: Set<String> = setOf(category),
    val familyAll: Boolean = false,
    val familyContacts: Set<String> = emptySet(),
) {
    val requiresLocation: Boolean get() = "nearby" in categories
    val mayUseVideo: Boolean get() = categories.any { it == "family" || it == "remote" }

    val arrivalAnnouncement: String
        get() = when {
            // Only a set holding just "family" gets the family-only message, so
            // {"family","remote"} falls to the second branch.
            categories == setOf("family") -> "已进入求助中心，正在联系家属"
            "family" in categories -> "已进入求助中心，正在联系家属和志愿者"
            else -> "已进入求助中心，正在寻找志愿者"
        }

    /**
     * This edits the given body in place and returns that same object.
     */
    fun expectedSelection(body: JSONObject): JSONObject = body.apply {
        // Selected categories are sent in the canonical help category order.
        put("expected_categories", JSONArray(helpCategoryOrder.filter { it in categories }))
        put("expected_family_all", familyAll)
        // Without family_all, or without family, the contacts key is left out of the body
        // entirely.
        if (familyAll && "family" in categories) {
            put("expected_family_contacts", JSONArray(familyContacts.sorted()))
        }
    }

    companion object {
        fun from(state: JSONObject): HelpRequestTarget? {
            val preferences = state.optJSONObject("preferences") ?: return null
            val legacyCategory = preferences.optString("category")
            val familyAll = preferences.optBoolean("family_all", false)
            // Without a categories array the single legacy category is used; a supplied
            // array that cannot be parsed makes the whole preference invalid.
            val categories = if (preferences.has("categories") && !preferences.isNull("categories")) {
                helpCategories(preferences.optJSONArray("categories")) ?: return null
            } else {
                legacyCategory.takeIf { it in helpCategoryOrder }?.let(::setOf) ?: return null
            }
            // A single category is required unless family_all is set, so {"family","nearby"}
            // without family_all is rejected.
            if (!familyAll && categories.size != 1) return null
            // The representative category is the first selected one in canonical order.
            val category = helpCategoryOrder.first { it in categories }
            val familyContacts = if (familyAll && "family" in categories) {
                val contacts = state.optJSONArray("contacts") ?: JSONArray()
                buildSet {
                    repeat(contacts.length()) { index ->
                        contacts.optJSONObject(index)?.optString("id")?.takeIf(String::isNotBlank)?.let {
                            // optString turns a JSON null id into the text "null", which is
                            // filtered out here.
                            if (it != "null") add(it)
                        }
                    }
                }
            } else emptySet()
            // A named contact is kept only for a single family choice and not for family_all.
            val contact = if (!familyAll && category == "family") preferences.optString("contact")
                .takeIf { it.isNotBlank() && it != "null" } else null
            return HelpRequestTarget(category, contact, categories, familyAll, familyContacts)
        }
    }
}
