/*
 * Formats epoch milliseconds as fixed-pattern date or date-time text, building a new formatter on
 * each call, with US digits and the device's default time zone.
 */
package com.elnonia.android.hgpackagemanager.infrastructure

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateTimeUtil {
    companion object {
        fun createDateTimeString(unixTime: Long): String {
            return SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(Date(unixTime))
        }

        fun createDateString(unixTime: Long): String {
            return SimpleDateFormat("yyyy/MM/dd", Locale.US).format(Date(unixTime))
        }
    }
}
