package guru.core.analytics.data.model

import guru.core.analytics.data.db.model.EventPriority

/**
 * Priority must be an EventPriority value; unspecified events get EventPriority.DEFAULT.
 */
data class AnalyticsOptions(
    @EventPriority
    val priority: Int = EventPriority.DEFAULT
)
