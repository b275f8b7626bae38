package com.calverex.smart.ipc.panel.api.playback.bean

/**
 * The answer to a playback data query. hasCache says the day cache holds data, hasData that
 * data is set.
 */
class PlayBackDataQueryResult<T>(
        val isSuccess: Boolean,
        val isFromDevice: Boolean,
        val hasCache: Boolean,
        val hasData: Boolean,
        val data: T?
)
