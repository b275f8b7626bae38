package com.calverex.smart.camera.panelimpl.binocular.data.repos

import com.calverex.smart.asynclib.rx.Attaches.Promise
import com.calverex.smart.camera.middleware.cloud.bean.TimePieceBean
import com.calverex.smart.ipc.panel.api.playback.bean.PlayBackDataQueryResult

/**
 * Hands an event query's result to the resolve of the promise that started it; the promise is
 * only held alongside its resolve while the query runs.
 */
class PlaybackQueryListener(
        private val promise: Promise<PlayBackDataQueryResult<TimePieceBean>>,
        private val resolve: Promise.Resolve<PlayBackDataQueryResult<TimePieceBean>>
) {
    fun onQueryResult(result: PlayBackDataQueryResult<TimePieceBean>) {
        resolve.resolve(result)
    }
}
