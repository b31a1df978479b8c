/*
 * Outcome kinds that TransactionResult carries: success, ignored, or error.
 */
package guru.core.analytics.data.db.utils

enum class ResultBehavior {
    SUCCESS,
    IGNORE,
    ERROR
}
