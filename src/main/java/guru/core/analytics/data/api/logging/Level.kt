package guru.core.analytics.data.api.logging

/**
 * How much of each call LoggingInterceptor logs; BASIC is the request and the response line.
 */
enum class Level {
    /**
     * This logs the request line (method and URL) and the response line (code, message, URL and
     * time).
     */
    BASIC
}
