/*
 * Helpers that read device and environment facts: network reachability, phone or tablet
 * classification from the real screen size, time zone offset, app version, display size and the
 * current process name. Those taking a nullable Context fall back to a default such as false,
 * "mobile", "" or null when it is missing.
 */
package guru.core.analytics.utils

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.StrictMode
import android.text.TextUtils
import android.util.TypedValue
import android.view.WindowManager
import androidx.annotation.Dimension
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Calendar

@Suppress("DEPRECATION")
object AndroidUtils {

    /**
     * internet is available or not
     * @return true internet is available
     */
    fun isInternetAvailable(context: Context?): Boolean {
        val cm = context?.getSystemService(
            Context.CONNECTIVITY_SERVICE,
        ) as? ConnectivityManager
        var result: Boolean
        // On API 23 and above, only the transport type of the active network is checked: Wi-Fi,
        // cellular or Ethernet count as online, and any other transport counts as offline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeNetwork = cm?.activeNetwork ?: return false
            val actNw = cm.getNetworkCapabilities(activeNetwork) ?: return false
            result = when {
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }
        } else {
            // Older versions rely on the deprecated NetworkInfo connection flag.
            result = cm?.activeNetworkInfo?.isConnected ?: return false
        }
        return result
    }

    fun getDeviceType(context: Context?): String {
        if (context == null) return "mobile"
        val point = getPoint(context)
        val screenWidthInPixels = point.x
        val screenHeightInPixels = point.y
        // Example: 1080x1920 pixels at density 2.0 gives a smaller side of 1080, below 600dp =
        // 1200px, so "mobile"; using the shorter side makes the result independent of orientation.
        val minSizeInPixels = screenWidthInPixels.coerceAtMost(screenHeightInPixels)
        return if (minSizeInPixels >= dpToPx(context, 600)) "tablet" else "mobile"
    }


    private fun getPoint(context: Context?): Point {

        val point = Point()
        // Fallback size, kept if no WindowManager is available.
        point.x = 480
        point.y = 320

        // The StrictMode VM policy is relaxed around the display lookup, and the previous policy
        // is restored afterwards.
        val vmPolicy = StrictMode.getVmPolicy()
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX)

        val wm = context?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        wm?.defaultDisplay?.getRealSize(point)

        StrictMode.setVmPolicy(vmPolicy)

        return point
    }

    fun dpToPx(c: Context, @Dimension(unit = Dimension.DP) dp: Int): Int {
        val r: Resources = c.resources
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics
        )
        // Truncates toward zero, so 1 dp at density 1.5 gives 1.
        return px.toInt()
    }

    fun getZoneOffset(): Int {
        val calendar: Calendar = Calendar.getInstance()
        // Raw zone offset in milliseconds, without any daylight saving shift, e.g. 3600000 for
        // UTC+1.
        return calendar.get(Calendar.ZONE_OFFSET)
    }

    fun getAppVersion(context: Context?): String {
        return try {
            context?.packageManager?.getPackageInfo(context.packageName, 0)?.versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    fun getWindowWidth(context: Context?) = context?.resources?.displayMetrics?.widthPixels
    fun getWindowHeight(context: Context?) = context?.resources?.displayMetrics?.heightPixels

    fun getProcessName(context: Context): String? {
        val procFile = File("/proc/self/cmdline")
        var reader: BufferedReader? = null
        if (procFile.exists() && !procFile.isDirectory) {
            try {
                reader = BufferedReader(InputStreamReader(FileInputStream(procFile)))
                val procName = reader.readLine()
                if (!TextUtils.isEmpty(procName)) {
                    // cmdline is NUL-separated with no newline, so the read line carries trailing
                    // NUL bytes, which this trim removes along with whitespace.
                    return procName.trim { it <= ' ' }
                }
            } catch (ignore: Exception) {
            } finally {
                try {
                    reader?.close()
                } catch (ignore: Exception) {
                }
            }
        }
        // Falls back to matching this pid among the running processes, then to the manifest
        // process name.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val appProcessInfoList = am?.runningAppProcesses
        if (appProcessInfoList != null) {
            for (processInfo in appProcessInfoList) {
                if (processInfo.pid == android.os.Process.myPid()) {
                    return processInfo.processName.trim { it <= ' ' }
                }
            }
        }
        return context.applicationInfo.processName
    }
}
