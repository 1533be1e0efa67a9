package com.cydelor.moblie.universal_track.bean

/**
 * 数据复用用到的数据
 */
data class TempStoreEvent(
    var eventChannelTag: String? = null,
    var eventData: EventData? = null
)
