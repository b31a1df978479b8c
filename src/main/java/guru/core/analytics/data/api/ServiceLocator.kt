/*
 * Builds and caches a single GuruRepository whose Retrofit client is configured from process-wide
 * settings: DNS mode, upload IP list, Cronet flag and extra headers. The DNS mode and Cronet flag
 * are read only when an OkHttp client is built, so they must be set before provideGuruRepository,
 * or before updateAnalyticsBaseUrl rebuilds the API. Each upload request passes through an
 * interceptor that adds gzip and event headers plus the stored header params, reports failures to
 * EventHandler, and calibrates server time from the response Date header.
 */
package guru.core.analytics.data.api

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import guru.core.analytics.data.api.cronet.CastboxCronetInterceptor
import guru.core.analytics.data.api.dns.CompositeDns
import guru.core.analytics.data.api.dns.CustomDns
import guru.core.analytics.data.api.dns.DnsMode
import guru.core.analytics.data.api.dns.GoogleDnsApi
import guru.core.analytics.data.api.dns.StaticDns
import guru.core.analytics.data.api.logging.Level
import guru.core.analytics.data.api.logging.LoggingInterceptor
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.DateTimeUtils
import guru.core.analytics.utils.GsonUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Dispatcher
import okhttp3.Dns
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber
import java.util.concurrent.TimeUnit

const val CONTENT_TYPE = "Content-Type"
const val CONTENT_ENCODING = "Content-Encoding"
const val X_EVENT_TYPE = "x_event_type"

object ServiceLocator {

    /**
     * Volatile because updateAnalyticsBaseUrl reads it without taking the lock that
     * provideGuruRepository uses.
     */
    @Volatile
    private var guruRepository: GuruRepository? = null

    /**
     * The interceptor reads this on each upload, so entries added after the client is built still
     * apply to later requests; a repeated key overwrites the earlier value.
     */
    private val headerParams = mutableMapOf<String, String>()

    /**
     * Created on first use; the same instance goes to every client built in COMPOSITE mode, so
     * later setUploadIpAddress calls reach those clients.
     */
    private val compositeDns by lazy { CompositeDns() }

    fun addHeaderParam(key: String, value: String?) {
        // Null or blank values are dropped rather than sent as empty headers.
        if (value.isNullOrBlank()) {
            return
        }
        headerParams[key] = value
    }

    private var debug = false

    fun setDebug(isDebug: Boolean) {
        debug = isDebug
    }

    /**
     * StaticDns or CustomDns receive the list held here when a client is built; reassigning it
     * later does not reach an existing client.
     */
    private var uploadIpAddress: List<String>? = null

    /**
     * 缓存上传IP地址
     *
     * @param ipList 上传ip地址LIST
     */
    @Synchronized
    fun setUploadIpAddress(ipList: List<String>?) {
        // Skips resetting the composite resolver when the new list equals the one it already
        // holds, using structural List equality.
        if (compositeDns.ipAddress != ipList) {
            compositeDns.setCandidateIpAddress(ipList)
        }
        uploadIpAddress = ipList
    }

    private var isEnabledCronet = false

    /**
     * 是否启用 Cronet 拦截器
     */
    fun setCronet(isEnabledCronet: Boolean) {
        this.isEnabledCronet = isEnabledCronet
    }

    // COMPOSITE: CompositeDns, STATIC: StaticDns, 其他: CustomDns
    private var dnsMode = DnsMode.DEFAULT

    /**
     * 设置Dns策略
     *
     * @param dns 模式
     */
    fun setDnsMode(dns: Int) {
        // Also recorded in GuruAnalyticsAudit; an already built client keeps the resolver it was
        // given.
        dnsMode = dns
        GuruAnalyticsAudit.dnsMode = dns
    }

    /**
     * 预加载对应域名的dns
     */
    fun preloadDns(domain: String?) {
        Timber.tag("ServiceLocator").i("preloadDns: $domain")
        // Only the composite resolver is queried ahead of time; other modes and blank domains
        // return at once.
        if (dnsMode != DnsMode.COMPOSITE) {
            return
        }
        if (domain.isNullOrBlank()) {
            return
        }
        // Runs the blocking lookup on the IO dispatcher in a new scope; the result is only logged
        // and any failure is swallowed.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val ipList = compositeDns.lookup(domain)
                Timber.tag(CompositeDns.tag).i("preloadDns: ${domain}, result: $ipList")
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * 创建GuruRepository
     *
     * @param context context
     */
    fun provideGuruRepository(context: Context, payloadBaseUrl: Uri? = null): GuruRepository {
        // The lock makes concurrent first calls share one repository; payloadBaseUrl is honored
        // only by the call that creates it.
        return synchronized(this) {
            guruRepository ?: createGuruRepository(context, payloadBaseUrl)
                .also {
                    guruRepository = it
                }
        }
    }

    /**
     * 创建GuruRepository
     */
    private fun createGuruRepository(context: Context, payloadBaseUrl: Uri? = null): GuruRepository {
        return DefaultGuruRepository(
            provideAnalyticsApi(context, payloadBaseUrl)
        )
    }

    /**
     * 创建上传API
     *
     * @param context context
     */
    private fun provideAnalyticsApi(context: Context, payloadBaseUrl: Uri? = null): AnalyticsApi {
        // Base URL precedence is an explicit payloadBaseUrl, then the stored preference if
        // non-empty, then AnalyticsApiHost.BASE_URL; for example, a null payloadBaseUrl and an
        // empty stored value yield the default host.
        val baseUrl = payloadBaseUrl?.toString()
            ?: PreferencesManager.getInstance(context).uploadEventBaseUrl
                .let { if (it.isNullOrEmpty()) AnalyticsApiHost.BASE_URL else it }

        // Reuses the existing repository's API if one is set, otherwise builds a new one; the
        // monitor is reentrant, so this nests inside provideGuruRepository's lock without
        // blocking.
        return synchronized(this) {
            guruRepository?.analyticsApi
                ?: createAnalyticsApi(context, baseUrl)
        }
    }

    /**
     * Each call builds a fresh OkHttp client, so the current DNS mode, IP list and Cronet flag are
     * captured at this point.
     */
    private fun createAnalyticsApi(context: Context, baseUrl: String): AnalyticsApi {
        return AnalyticsApi.Creator.newInstance(
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(createOkHttpClient(context))
                .addConverterFactory(createJsonConvertFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
                .build()
        )
    }

    /**
     * 更新上传API的BaseUrl
     *
     * @param context context
     */
    fun updateAnalyticsBaseUrl(context: Context, baseUrl: String) {
        // Blank URLs are ignored; when no repository exists yet, nothing is replaced and the URL
        // is not kept for later creation.
        if (baseUrl.isBlank()) return
        guruRepository?.analyticsApi = createAnalyticsApi(context, baseUrl)
    }

    /**
     * 创建GoogleDnsApi
     */
    internal fun createGoogleDnsApi(context: Context): GoogleDnsApi {
        // Uses its own client with the system resolver and no analytics interceptor, so resolving
        // dns.google.com does not depend on the custom DNS set up for uploads.
        return GoogleDnsApi.Creator.newInstance(
            Retrofit.Builder()
                .baseUrl("https://dns.google.com/")
                .client(createDnsOkHttpClient(context))
                .addConverterFactory(createJsonConvertFactory())
                .build()
        )
    }

    private fun createJsonConvertFactory(): Converter.Factory {
        return GsonConverterFactory.create(GsonUtil.gson)
    }

    private fun createOkHttpClient(context: Context, readTimeOut: Long = 90L, writeTimeOut: Long = 90L): OkHttpClient {
        // COMPOSITE shares the lazily created resolver; STATIC and any other value get a new
        // resolver seeded with the current upload IP list.
        val dns: Dns = when (dnsMode) {
            DnsMode.COMPOSITE -> compositeDns
            DnsMode.STATIC -> StaticDns(uploadIpAddress)
            else -> CustomDns(context, uploadIpAddress)
        }
        return OkHttpClient.Builder()
            .dispatcher(Dispatcher().apply {
                // Allows at most 128 concurrent calls overall and 5 per host.
                maxRequests = 128
                maxRequestsPerHost = 5
            })
            .dns(dns)
            .connectTimeout(90L, TimeUnit.SECONDS)
            .readTimeout(readTimeOut, TimeUnit.SECONDS)
            .writeTimeout(writeTimeOut, TimeUnit.SECONDS)
            .addInterceptor(createAnalyticsApiInterceptor())
            .addInterceptor(createLoggingInterceptor())
            .apply {
                // Added last, after the header and logging interceptors, so it receives the
                // already decorated request.
                if (isEnabledCronet) {
                    addInterceptor(createCronetInterceptor())
                }
            }
            .build()
    }

    private fun createDnsOkHttpClient(context: Context): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(90L, TimeUnit.SECONDS)
            .readTimeout(90L, TimeUnit.SECONDS)
            .writeTimeout(90L, TimeUnit.SECONDS)
            .addInterceptor(createLoggingInterceptor())
            .build()
    }

    private fun createLoggingInterceptor(): Interceptor {
        return LoggingInterceptor.Builder()
            .setLevel(Level.BASIC)
            .log(Log.INFO)
            .request("AnalyticsRequest")
            .response("AnalyticsResponse")
            .build()
    }

    private fun createCronetInterceptor(): Interceptor {
        return CastboxCronetInterceptor()
    }

    /**
     * 拦截器
     */
    private fun createAnalyticsApiInterceptor(): Interceptor {
        return Interceptor { chain ->
            val request = chain.request()
            val startTimestamp = SystemClock.elapsedRealtime()
            val builder = request
                .newBuilder()
                .addHeader(CONTENT_ENCODING, "gzip")
                .addHeader(X_EVENT_TYPE, "event")
            headerParams.forEach { (k, v) ->
                builder.addHeader(k, v)
            }
            val newRequest = builder.build()

            try {
                val response = chain.proceed(newRequest)
                val endTimestamp = SystemClock.elapsedRealtime()
                // Half the round trip estimates one-way latency; for example, 400 ms elapsed adds
                // 200 ms to the server Date.
                val responseTime = (endTimestamp - startTimestamp) / 2
                calibrationTime(responseTime, response.headers)
                response
            } catch (e: Exception) {
                // Reports the failure to EventHandler, then rethrows so the upload Single still
                // errors.
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_API, e.message)
                throw e
            }
        }
    }

    /**
     * The smallest half round trip used so far; it starts at Long.MAX_VALUE, so the first response
     * with a Date header always calibrates.
     */
    private var minResponseTime = Long.MAX_VALUE

    private fun calibrationTime(responseTime: Long, headers: Headers?) {
        if (headers == null) {
            return
        }

        // Only a response faster than any earlier one recalibrates, since a shorter delay bounds
        // the Date estimate more tightly; a missing Date header leaves the minimum unchanged.
        if (responseTime < minResponseTime) {
            val date = headers.getDate("Date") ?: return
            DateTimeUtils.initServerTime(date.time + responseTime)
            minResponseTime = responseTime
        }
    }
}
