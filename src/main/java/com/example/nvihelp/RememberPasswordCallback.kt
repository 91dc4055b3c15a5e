/*
 * Forwards remember-password toggle values unchanged to changeRememberPassword.
 */
package com.example.nvihelp

internal fun MainActivity.onRememberPasswordChanged(value: Boolean) = changeRememberPassword(value)
