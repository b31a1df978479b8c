/*
 * Holds one Cronet-backed OkHttp interceptor for the whole process. init installs the Cronet
 * provider asynchronously and builds the interceptor only in the success listener. Until then, and
 * after a failure or a disabled init, getCronetInterceptor returns null, and
 * CastboxCronetInterceptor passes requests straight through.
 */
package guru.core.analytics.data.api.cronet

import android.content.Context
import com.google.android.gms.net.CronetProviderInstaller
import com.google.net.cronet.okhttptransport.CronetInterceptor
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import org.chromium.net.CronetEngine

object CronetHelper {

    private var cronetInterceptor: CronetInterceptor? = null

    fun init(context: Context, isEnable: Boolean?, callback: ((success: Boolean) -> Unit)? = null) {
        // A null isEnable counts as disabled.
        if (isEnable == true) {
            try {
                // installProvider returns a task whose listeners run later, so init returns before
                // the callback fires.
                CronetProviderInstaller
                        .installProvider(context)
                        .addOnSuccessListener {
                            val cronetEngine = CronetEngine.Builder(context).build()
                            cronetInterceptor = CronetInterceptor.newBuilder(cronetEngine).build()
                            callback?.invoke(true)
                            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.CRONET_INIT_SUCCESS)
                        }
                        .addOnFailureListener {
                            cronetInterceptor = null
                            callback?.invoke(false)
                            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.CRONET_INIT_FAIL, it.message)
                        }
            } catch (e: java.lang.Exception) {
                // Only exceptions thrown synchronously while starting the install land here, and
                // the stored interceptor is left as it was.
                callback?.invoke(false)
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.CRONET_INIT_EXCEPTION, e.message)
            }
        } else {
            // Disabling drops any interceptor built earlier.
            cronetInterceptor = null
        }
    }

    fun getCronetInterceptor(): CronetInterceptor? = cronetInterceptor

}
