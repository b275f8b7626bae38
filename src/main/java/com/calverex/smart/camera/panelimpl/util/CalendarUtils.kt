package com.calverex.smart.camera.panelimpl.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object CalendarUtils {
    // Days are yyyy-MM-dd, as the camera keys its recordings.
    fun getCurrentDayString(timeZone: TimeZone): String =
            SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { this.timeZone = timeZone }.format(Date())
}
