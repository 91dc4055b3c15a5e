/*
 * IOException for endpoint discovery failures, carrying the reason, an optional status and a
 * cause.
 */
package com.example.nvihelp

import java.io.IOException

class DiscoveryProblem(
    val failure: DiscoveryFailure,
    val status: Int? = null,
    cause: Throwable? = null
) : IOException("Help endpoint discovery failed: ${failure.name}", cause)
