/*
 * Firebase messaging identifiers; `configured` checks only that the project id is non-blank.
 */
package com.pelnotor.app.config

data class FcmCfg(
    val projectId: String,
    val appId: String,
    val apiKey: String,
    val senderId: String
) { val configured: Boolean get() = projectId.isNotBlank() }
