package com.calverex.smart.camera.panelimpl.binocular.data.repos

import camera.CameraDevice
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.camera.middleware.cloud.bean.TimePieceBean

/**
 * Queries a day's time pieces together with its events, keeping the events whose type is in
 * filterEvents.
 */
class PlaybackQueryHelper(private val repository: CamPlaybackTimePieceRepository) {

    fun startQuery(day: String?, filterEvents: List<*>, listener: PlaybackQueryListener) {
        val events = CameraDevice.queryEvents(repository.devId, day)
                .filter { it[2] in filterEvents }
                .map { TimePieceBean.Piece(it[0], it[1], it[2]) }
        L.i(TAG, "events of $day: ${events.size} kept")
        listener.onQueryResult(repository.keep(TimePieceBean(day, repository.timePieces(day), events)))
    }

    private companion object {
        const val TAG = "PlaybackQueryHelper"
    }
}
