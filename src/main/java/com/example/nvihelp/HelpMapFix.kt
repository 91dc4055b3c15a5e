/*
 * Map point with an accuracy and a measurement time, checked for current usability.
 */
package com.example.nvihelp

internal data class HelpMapFix(val point: HelpMapPoint, val accuracy: Double, val measuredAt: Long) {
    /**
     * Example: measuredAt 10_000 is fresh until now is 40_000, and future timestamps fail.
     */
    fun fresh(now: Long) = point.valid() && accuracy.isFinite() && accuracy > 0.0 && accuracy <= 5000.0 &&
        measuredAt >= 0L && now - measuredAt in 0L..30_000L
}
