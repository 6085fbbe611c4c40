/*
 * Holds the minimum tracking interval, in seconds, as plain configuration data.
 */
package com.pelnotor.app.config

data class TrackingCfg(
    val minIntervalS: Int,   // seconds
)
