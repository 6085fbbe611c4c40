/*
 * Polling intervals in seconds: a default value and a lower bound.
 */
package com.pelnotor.app.config

data class LiveCfg(
    val defaultPollS: Int,  // seconds
    val minPollS: Int,      // seconds
)
