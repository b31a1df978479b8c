/*
 * Supplies timestamps that can follow a server clock through an offset added to the device's
 * monotonic uptime.
 */
package guru.core.analytics.utils

import android.os.SystemClock
import java.util.Date

object DateTimeUtils {

    const val DAYS_IN_MILLIS = 86400000

    private var timeDifference = 0L

    fun now() = Date(System.currentTimeMillis())

    fun eventAt(): Long {
        // Example: server time 1,000,000 at uptime 200 stores 999,800, so uptime 700 gives
        // 1,000,500. Without a positive offset, the wall clock is used.
        return if (timeDifference > 0) {
            timeDifference + SystemClock.elapsedRealtime()
        } else {
            System.currentTimeMillis()
        }
    }

    fun initServerTime(lastServiceTime: Long): Long {
        timeDifference = lastServiceTime - SystemClock.elapsedRealtime()
        return lastServiceTime
    }
}
