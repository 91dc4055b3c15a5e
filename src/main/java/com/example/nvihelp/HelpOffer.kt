/*
 * Describes a help offer. Unless eligibleCategories is given, it is {"nearby"} when nearby is true
 * and {"remote"} otherwise.
 */
package com.example.nvihelp

data class HelpOffer(
    val id: String,
    val name: String,
    val location: String?,
    val nearby: Boolean = false,
    val navigationSummary: String? = null,
    val eligibleCategories: Set<String> = setOf(if (nearby) "nearby" else "remote")
)
