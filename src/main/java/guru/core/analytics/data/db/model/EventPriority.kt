/*
 * Names the values stored in EventEntity.priority; the DAO sorts ascending, so EMERGENCE rows load
 * first and LOW rows last.
 */
package guru.core.analytics.data.db.model

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * BINARY retention keeps the annotation in class files but hides it from reflection.
 */
@Retention(AnnotationRetention.BINARY)
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.FIELD,
    AnnotationTarget.LOCAL_VARIABLE,
    AnnotationTarget.CLASS
)
annotation class EventPriority {
    companion object {
        const val EMERGENCE = 0
        const val HIGH = 5
        const val DEFAULT = 10
        const val LOW = 15
    }
}
