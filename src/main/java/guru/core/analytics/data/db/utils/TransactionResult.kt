/*
 * Wraps an optional value with an outcome kind and an optional cause. The companion factories
 * build one result of each kind, and ignore and error results never carry a value.
 */
package guru.core.analytics.data.db.utils

data class TransactionResult<T>(
    val value: T?,
    val behavior: ResultBehavior,
    val cause: Throwable? = null) {

    companion object {

        fun <R> obtainIgnoreResult(): TransactionResult<R> {
            return TransactionResult(null, ResultBehavior.IGNORE)
        }

        fun <R> obtainSuccessResult(value: R? = null): TransactionResult<R> {
            return TransactionResult(value, ResultBehavior.SUCCESS)
        }

        fun <R> obtainErrorResult(throwable: Throwable? = null): TransactionResult<R> {
            return TransactionResult(null, ResultBehavior.ERROR, throwable)
        }
    }
}
