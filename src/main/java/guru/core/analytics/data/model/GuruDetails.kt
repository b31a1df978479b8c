/*
 * Exposes a fixed integer version number through a singleton constant.
 */
package guru.core.analytics.data.model

object GuruDetails {
    val version: Int = 1
}
