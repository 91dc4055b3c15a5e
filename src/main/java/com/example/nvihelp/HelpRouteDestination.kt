package com.example.nvihelp

internal data class HelpRouteDestination(val name: String?, val point: HelpMapPoint)
