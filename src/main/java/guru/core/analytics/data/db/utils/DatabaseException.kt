/*
 * An unchecked exception carrying a message and an optional cause.
 */
package guru.core.analytics.data.db.utils

class DatabaseException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
