/*
 * Declares encryption and decryption of password bytes bound to associated data, lists the checked
 * crypto exceptions each may throw, and adds a way to discard the key.
 */
package com.example.nvihelp

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/** Authenticated encryption of password data. */
interface PasswordCipher {
    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun encrypt(value: ByteArray, associatedData: ByteArray): ByteArray

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * The result is nullable, so callers must handle decryption that gives no plaintext as well as
     * thrown exceptions.
     */
    fun decrypt(value: ByteArray, associatedData: ByteArray): ByteArray?
    fun clearKey()
}
