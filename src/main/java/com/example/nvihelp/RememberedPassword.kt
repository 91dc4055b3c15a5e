/*
 * Builds a fixed-length key from the checked endpoint base and trimmed username, so each account
 * has its own saved slot.
 */
package com.example.nvihelp

import java.security.MessageDigest
import java.util.Base64

// Base64URL 编码的 SHA-256，用于区分不同 endpoint/username；输入无效时返回 null
internal fun rememberedPasswordScope(endpoint: String, username: String): String? = runCatching {
    val account = username.trim()
    require(account.isNotEmpty())
    val base = HelpEndpointResolver.checkedBase(endpoint).toString()
    // NUL bytes keep the fields apart, and the 32-byte digest encodes to 43 Base64URL characters.
    val material = "nvi-help-remembered-password-v1\u0000$base\u0000$account"
    val digest = MessageDigest.getInstance("SHA-256").digest(material.toByteArray(Charsets.UTF_8))
    Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
}.getOrNull()
