/*
 * An UnknownHostException with a fixed message that also carries a HelpProbeMode value.
 */
package com.example.nvihelp

import java.net.UnknownHostException

class MissingProbeFamily(val mode: HelpProbeMode) :
    UnknownHostException("No address for diagnostic family")
