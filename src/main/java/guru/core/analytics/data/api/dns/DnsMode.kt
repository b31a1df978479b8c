/*
 * Restricts an int to the DNS mode constants DEFAULT, COMPOSITE or STATIC, so that Android lint
 * flags other values on annotated functions, parameters, fields, locals and classes.
 */
package guru.core.analytics.data.api.dns

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@IntDef(DnsMode.DEFAULT, DnsMode.COMPOSITE, DnsMode.STATIC)
@Retention(AnnotationRetention.BINARY)
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.FIELD,
    AnnotationTarget.LOCAL_VARIABLE,
    AnnotationTarget.CLASS
)
annotation class DnsMode {
    companion object {
        const val DEFAULT = 0
        const val COMPOSITE = 1
        const val STATIC = 2
    }
}
