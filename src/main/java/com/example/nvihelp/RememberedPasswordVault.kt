/*
 * Keeps one encrypted password in PasswordBlobStore, tied to its endpoint and username scope. save
 * encrypts with the scope as associated data and writes a versioned blob, and load checks the
 * format and scope before it decrypts. Any load or save failure wipes both the blob and the key
 * through clear.
 */
package com.example.nvihelp

import java.util.Base64

// 以 "1:<scope>:<Base64 密文>" 格式保存单个加密密码，scope 同时作为附加认证数据
internal class RememberedPasswordVault(private val store: PasswordBlobStore, private val cipher: PasswordCipher) {
    fun load(endpoint: String, username: String): String? {
        val expectedScope = rememberedPasswordScope(endpoint, username) ?: return null
        return try {
            val raw = store.read() ?: return null
            // The scope field must be exactly 43 Base64URL characters, the length of an encoded
            // SHA-256 digest.
            require(raw.length <= 32768)
            val parts = raw.split(':')
            require(
                parts.size == 3 &&
                    parts[0] == "1" &&
                    Regex("[A-Za-z0-9_-]{43}").matches(parts[1])
            )
            // A blob saved for another account is left in place and just yields null.
            if (parts[1] != expectedScope) return null
            val plain = cipher.decrypt(
                Base64.getDecoder().decode(parts[2]),
                expectedScope.toByteArray(Charsets.UTF_8),
            )!!
            try {
                String(plain, Charsets.UTF_8).takeIf { it.isNotEmpty() }
            } finally {
                // The plaintext bytes are zeroed once the string is built, and an empty result
                // reads as null.
                plain.fill(0)
            }
        } catch (error: Exception) {
            // 格式错误、数据损坏或解密失败：清除已保存的数据与密钥
            runCatching { clear() }
            null
        }
    }

    fun save(endpoint: String, username: String, password: String) {
        val scope = rememberedPasswordScope(endpoint, username)
            ?: throw IllegalArgumentException("Invalid saved-password scope")
        val bytes = password.toByteArray(Charsets.UTF_8)
        // Throws before the try, so a rejected password leaves the stored data untouched.
        require(password.isNotEmpty() && bytes.size <= 8192)
        val plain = password.toByteArray(Charsets.UTF_8)
        try {
            val encrypted = cipher.encrypt(plain, scope.toByteArray(Charsets.UTF_8))
            val blob = buildString {
                append("1").append(':').append(scope).append(':')
                append(Base64.getEncoder().encodeToString(encrypted))
            }
            store.write(blob)
        } catch (error: Exception) {
            // 失败时清除可能残留的部分状态
            runCatching { clear() }
            throw IllegalStateException("Could not save remembered password")
        } finally {
            plain.fill(0)
        }
    }

    fun clear() {
        val removedBlob = runCatching { store.clear() }.isSuccess
        val removedKey = runCatching { cipher.clearKey() }.isSuccess
        // Throws only if both removals fail, so one success counts as cleared.
        if (!removedBlob && !removedKey) error("Could not clear remembered password")
    }
}
