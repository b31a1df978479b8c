@file:JvmName("ServiceLocatorKt")

package guru.core.analytics.data.api

const val CONTENT_TYPE = "Content-Type"
const val CONTENT_ENCODING = "Content-Encoding"
/**
 * Header sent on every upload; the value "event" is set in the interceptor.
 */
const val X_EVENT_TYPE = "x_event_type"
