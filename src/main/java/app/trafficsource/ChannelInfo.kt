package app.trafficsource

/**
 * The install channel a traffic source found, and the name of that source.
 */
data class ChannelInfo(
    val channel: String?,
    val campaign: String?,
    val appLinkCategory: String?,
    val appLinkResId: String?,
    val sourceName: String?,
)
