/*
 * Answers one day's playback time-piece query for a camera panel, either from the repository's
 * cached current piece or by starting a fresh query. On the fresh path it first stores the chosen
 * day on the shared repository, then hands the resolver to one of two repository query paths,
 * which resolve it later.
 */
package com.calverex.smart.camera.panelimpl.binocular.data.repos

import android.text.TextUtils
import com.calverex.smart.asynclib.rx.Attaches.Promise
import com.calverex.smart.camera.middleware.cloud.bean.TimePieceBean
import com.calverex.smart.camera.panelimpl.util.CalendarUtils
import com.calverex.smart.camera.utils.CameraTimeUtil
import com.calverex.smart.ipc.panel.api.playback.bean.PlayBackDataQueryResult

class PlaybackDataByDayPromise constructor(
        private val repository: CamPlaybackTimePieceRepository,
        private val byChoose: Boolean,
        private val day: String?,
        private val isSupportEventTimePiece: Boolean,
        private val filterEvents: List<*>
) : Promise<PlayBackDataQueryResult<TimePieceBean>>() {
    override fun call(resolve: Promise.Resolve<PlayBackDataQueryResult<TimePieceBean>>) {
        // Reuse the cached result unless the day was chosen explicitly
        if (!byChoose && repository.currentTimePieceBean != null && !repository.mBackDataDayCache.isEmpty()) {
            // The third and fourth flags re-check the cache and current piece that the guard above
            // already required.
            resolve.resolve(PlayBackDataQueryResult(
                    true,
                    false,
                    !repository.mBackDataDayCache.isEmpty(),
                    repository.currentTimePieceBean != null,
                    repository.currentTimePieceBean))
            return
        }
        // A null or empty day falls back to today in the device's time zone; both query paths read
        // this stored value.
        repository.currentPlaybackDay =
                if (TextUtils.isEmpty(day)) CalendarUtils.getCurrentDayString(CameraTimeUtil.getTimeZone(repository.devId))
                else day
        if (!isSupportEventTimePiece) {
            repository.getFragmentTimePieceOnly(repository.currentPlaybackDay, byChoose, resolve)
        } else {
            // The listener holds this promise and the resolver, so the event query can complete
            // it.
            repository.queryHelper.startQuery(repository.currentPlaybackDay, filterEvents, PlaybackQueryListener(this, resolve))
        }
    }
}
