package com.example.nvihelp

/**
 * Forwards the toggle value unchanged to changeRememberPassword.
 */
private fun MainActivity.onRememberPasswordChanged(value: Boolean) = changeRememberPassword(value)
