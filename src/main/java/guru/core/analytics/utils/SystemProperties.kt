package guru.core.analytics.utils

/**
 * Reads an Android system property (android.os.SystemProperties is hidden, so through
 * reflection); "" when it is unset or cannot be read.
 */
object SystemProperties {
    /**
     * Throwable is caught, so a missing class or failed reflection off a device reads as unset.
     */
    fun read(key: String): String = try {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, key) as? String ?: ""
    } catch (ignored: Throwable) {
        ""
    }
}
