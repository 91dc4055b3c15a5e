/*
 * Names the operations that HelpOperationProblem reports when one of them fails.
 */
package com.example.nvihelp

enum class HelpRequestOperation {
    CONNECTION_CHECK,
    LOGIN,
    STATE_REFRESH
}
