/*
 * Routes each OkHttp request through the Cronet interceptor held by CronetHelper, or straight down
 * the plain chain while no interceptor has been built.
 */
package guru.core.analytics.data.api.cronet

import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import okhttp3.Interceptor
import okhttp3.Response

class CastboxCronetInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        return if (null == CronetHelper.getCronetInterceptor()) {
            val originalRequest = chain.request()
            chain.proceed(originalRequest)
        } else {
            try {
                CronetHelper.getCronetInterceptor()!!.intercept(chain)
            } catch (e: Exception) {
                // The failure is reported under the Cronet interceptor error code and then
                // rethrown, so the caller still gets the original exception.
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_CRONET_INTERCEPTOR, e.message)
                throw e
            }
        }
    }

}
