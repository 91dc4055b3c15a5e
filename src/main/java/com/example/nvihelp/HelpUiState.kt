/*
 * Holds one immutable snapshot of UI state: login fields, availability toggles, contact and offer
 * lists, call and nearby flags, and video, navigation and map previews. Because it is a data
 * class, it gets structural equality and copy(), so an updated state is a copy with only the
 * changed fields replaced.
 */
package com.example.nvihelp

/**
 * Only the fields from videoState onward have defaults, so callers may omit them.
 * selectedCategories defaults from the earlier category parameter: a category of "food" yields
 * {"food"} unless a set is passed.
 */
internal data class HelpUiState(
    val endpoint: String,
    val username: String,
    val password: String,
    val loggedIn: Boolean,
    val status: String,
    val busy: Boolean,
    val name: String?,
    val requester: Boolean?,
    val available: Boolean,
    val ringtone: Boolean,
    val remote: Boolean,
    val nearby: Boolean,
    val category: String,
    val contact: String,
    val radius: Int,
    val contacts: List<HelpContact>,
    val offers: List<HelpOffer>,
    val inCall: Boolean,
    val ringing: Boolean,
    val mediaActive: Boolean,
    val navigationPaused: Boolean,
    val nearbyCall: Boolean,
    val nearbyReady: Boolean,
    val nearbyTarget: NearbyFix?,
    val nearbyOrigin: NearbyFix?,
    val backgroundCalls: Boolean,
    val helperRadius: Int,
    val callMinutes: Int,
    val activeMinutes: Int,
    val progress: String,
    val receivingStatus: String,
    val videoState: CallVideoState? = null,
    val remoteVideoReady: Boolean = false,
    val callNavigation: HelpCallNavigation? = null,
    val navigationPreview: HelpNavigationContext? = null,
    val previewMapFix: HelpMapFix? = null,
    val locationAllowed: Boolean = false,
    val rememberPassword: Boolean = false,
    val selectedCategories: Set<String> = setOf(category),
    val familyAll: Boolean = false,
    val multiSupported: Boolean = false,
    val ringingCategories: Set<String> = emptySet()
)
