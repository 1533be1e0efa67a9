package com.ufoto.trafficsource.net

/**
 * The social-media server's answer: whether the package has a record, and its channel and kol.
 */
data class SocialMediaInfo(
    val hasRecord: Boolean,
    val channelName: String?,
    val kolName: String?,
)
