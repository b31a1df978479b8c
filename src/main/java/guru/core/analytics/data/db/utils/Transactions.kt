/*
 * Runs the callback inside a Room transaction on each subscription and turns its TransactionResult
 * into a Maybe: a value, an empty completion or a DatabaseException; a null result counts as
 * SUCCESS with defVal.
 */
package guru.core.analytics.data.db.utils

import androidx.room.RoomDatabase
import io.reactivex.Maybe

@JvmOverloads
fun <T> RoomDatabase.runInTransactionEx(
    callback: () -> TransactionResult<T>,
    defVal: T? = null
) = Maybe.create<T> { emitter ->
    runInTransaction<TransactionResult<T>> {
        callback()
    }
        .let { it ?: TransactionResult(defVal, ResultBehavior.SUCCESS) }
        .let { result ->
            when (result.behavior) {
                ResultBehavior.SUCCESS -> {
                    result.value?.apply { emitter.onSuccess(this) }
                    // With a null value this completes the Maybe empty; after onSuccess the Maybe
                    // ignores this call.
                    emitter.onComplete()
                }
                ResultBehavior.ERROR -> emitter.onError(DatabaseException("runInTransaction error!", result.cause))
                else -> emitter.onComplete()
            }
        }
}
