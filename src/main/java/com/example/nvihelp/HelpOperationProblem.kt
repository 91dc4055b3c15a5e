/*
 * Wraps a HelpTransportProblem in an IOException whose message names the failed operation.
 */
package com.example.nvihelp

import java.io.IOException

class HelpOperationProblem(
    val operation: HelpRequestOperation,
    cause: HelpTransportProblem
) : IOException("Help operation failed: $operation", cause)
