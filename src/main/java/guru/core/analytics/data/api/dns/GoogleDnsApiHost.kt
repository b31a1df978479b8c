/*
 * Base URL for DNS queries; the trailing slash lets Retrofit resolve relative paths.
 */
package guru.core.analytics.data.api.dns

internal object GoogleDnsApiHost {
    const val API = "https://dns.google.com/"
}
