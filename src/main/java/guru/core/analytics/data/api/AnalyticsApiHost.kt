package guru.core.analytics.data.api

/**
 * Fallback host used when neither an explicit URL nor a stored preference is set.
 */
object AnalyticsApiHost {
    // uploadEvent BaseUrl，BaseUrl must end with /
    const val BASE_URL = "https://collect.analytics.example/"
}
