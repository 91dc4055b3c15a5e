/*
 * Signals a configured service address that cannot be used, always with a fixed message.
 */
package com.example.nvihelp

class EndpointProblem : IllegalArgumentException("invalid service address")
