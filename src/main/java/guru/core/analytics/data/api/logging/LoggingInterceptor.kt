/*
 * An OkHttp interceptor that writes one log line before the call goes down the chain and one after
 * its response returns, with the time taken. The private constructor leaves Builder.build() as the
 * only way to make one, and the interceptor reads the builder's priority and tags on every call.
 */
package guru.core.analytics.data.api.logging

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each request line and response line at the given priority under the request and response
 * tags.
 */
class LoggingInterceptor private constructor(private val builder: Builder) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        Log.println(builder.priority, builder.requestTag, "--> ${request.method} ${request.url}")
        val startNs = System.nanoTime()
        val response = chain.proceed(request)
        // Nanoseconds to whole milliseconds, truncated: 2,700,000 ns logs as 2ms. If proceed
        // throws, no response line is written.
        val tookMs = (System.nanoTime() - startNs) / 1_000_000
        Log.println(builder.priority, builder.responseTag, "<-- ${response.code} ${response.message} ${request.url} (${tookMs}ms)")
        return response
    }

    class Builder {
        internal var level = Level.BASIC
        internal var priority = Log.INFO
        internal var requestTag = "Request"
        internal var responseTag = "Response"

        fun setLevel(level: Level) = apply { this.level = level }
        fun log(priority: Int) = apply { this.priority = priority }
        fun request(tag: String) = apply { requestTag = tag }
        fun response(tag: String) = apply { responseTag = tag }
        fun build() = LoggingInterceptor(this)
    }
}
