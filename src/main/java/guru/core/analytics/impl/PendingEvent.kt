/*
 * Holds an event delivered before the sink started, with its creation time in elapsedRealtime.
 */
package guru.core.analytics.impl

import android.os.SystemClock

import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem

internal class PendingEvent(
    val item: EventItem,
    val options: AnalyticsOptions
) {
    val at: Long = SystemClock.elapsedRealtime()
}
