package com.example.nvihelp

/** Stores the encrypted password material. */
interface PasswordBlobStore {
    /**
     * A null result means there is no stored blob to return.
     */
    fun read(): String?
    fun write(value: String)
    fun clear()
}
