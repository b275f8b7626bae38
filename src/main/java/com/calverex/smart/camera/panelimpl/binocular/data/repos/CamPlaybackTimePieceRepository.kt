/*
 * Fetches a camera's recorded time pieces per day from CameraDevice. Each queried day becomes the
 * current bean and also goes into a cache keyed by day. getFragmentTimePieceOnly answers with time
 * pieces and no events. PlaybackQueryHelper adds filtered events and stores its result through the
 * same keep.
 */
package com.calverex.smart.camera.panelimpl.binocular.data.repos

import camera.CameraDevice
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.asynclib.rx.Attaches.Promise
import com.calverex.smart.camera.middleware.cloud.bean.TimePieceBean
import com.calverex.smart.ipc.panel.api.playback.bean.PlayBackDataQueryResult

/**
 * The playback time pieces of one camera: the day shown now and the days queried so far.
 */
class CamPlaybackTimePieceRepository(val devId: String) {
    var currentTimePieceBean: TimePieceBean? = null
    val mBackDataDayCache = HashMap<String, TimePieceBean>()
    var currentPlaybackDay: String? = null
    val queryHelper = PlaybackQueryHelper(this)

    fun getFragmentTimePieceOnly(day: String?, byChoose: Boolean, resolve: Promise.Resolve<PlayBackDataQueryResult<TimePieceBean>>) {
        L.i(TAG, "fragment pieces of $day, byChoose $byChoose")
        resolve.resolve(keep(TimePieceBean(day, timePieces(day), emptyList())))
    }

    /**
     * Each row gives its first two values as start and end, and the type is always 0.
     */
    internal fun timePieces(day: String?): List<TimePieceBean.Piece> =
            CameraDevice.queryTimePieces(devId, day).map { TimePieceBean.Piece(it[0], it[1], 0) }

    // The queried day becomes the current one and joins the cache.
    internal fun keep(bean: TimePieceBean): PlayBackDataQueryResult<TimePieceBean> {
        currentTimePieceBean = bean
        // A repeated query for a day replaces its cached bean; a null day is a valid HashMap key.
        mBackDataDayCache[bean.day] = bean
        // After the put the cache can't be empty and the current bean is set, so hasCache and
        // hasData are always true here.
        return PlayBackDataQueryResult(true, true, !mBackDataDayCache.isEmpty(), currentTimePieceBean != null, bean)
    }

    private companion object {
        const val TAG = "CamPlaybackTimePieceRepository"
    }
}
