/*
 * Tracks the device's network connection as a list of type labels and publishes each change to
 * subscribers. One shared instance, created by of() on the application context, reads the current
 * labels from NetworkCapabilities on API 23+ or from the older NetworkInfo below that. bind()
 * registers a default-network callback on API 24+ or a connectivity broadcast receiver on older
 * versions, and each event pushes a fresh list into a BehaviorSubject. networkAvailableFlowable
 * turns those lists into an available/unavailable flag. Until bind() runs, subscribers see only
 * the seeded empty list, which maps to false.
 */
package guru.core.analytics.utils

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

class Connectivity private constructor(private val context: Context) :
    BroadcastReceiver() {
    private val connectivityManager: ConnectivityManager by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    private val mainHandler by lazy {
        Handler(Looper.getMainLooper())
    }
    /**
     * Seeded with an empty list so a subscriber gets a value at once; each new subscriber receives
     * the latest list.
     */
    private val networkTypesSubject: BehaviorSubject<List<String>> =
        BehaviorSubject.createDefault(emptyList())

    /**
     * Guards bind() so a second call does not register the callback or receiver again.
     */
    private val bound = AtomicBoolean(false)


    /**
     * Each access builds a new stream. Lists the subscriber has not requested are dropped, and
     * only the last flag in each 5-second window is emitted, so rapid changes collapse into one
     * value.
     */
    val networkAvailableFlowable: Flowable<Boolean>
        get() = networkTypesSubject.toFlowable(BackpressureStrategy.DROP)
            .map { types ->
                isNetworkAvailableByTypes(types)
            }.throttleLast(5, TimeUnit.SECONDS)


    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Runs after onLost: it waits 500 ms on the main thread, then re-reads the active network
     * instead of assuming none, because another network may have become the default.
     */
    private fun sendCurrentNetworkTypesDelay() {
        mainHandler.postDelayed({
            sendNetworkTypes(networkTypes)
        }, 500L)
    }

    private fun sendNetworkTypes(types: List<String>) {
        networkTypesSubject.onNext(types)
    }

    /**
     * Return a list of the active network's connection types
     *
     * @return
     * [CONNECTIVITY_NONE] | [CONNECTIVITY_WIFI] |
     * [CONNECTIVITY_MOBILE] | [CONNECTIVITY_ETHERNET] |
     * [CONNECTIVITY_VPN] | [CONNECTIVITY_BLUETOOTH] |
     * [CONNECTIVITY_OTHER]
     */
    val networkTypes: List<String>
        get() {

            // On API 23+ the labels come from the active network's capabilities; older versions
            // fall back to NetworkInfo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = connectivityManager.activeNetwork
                return getCapabilitiesFromNetwork(network)
            }
            return getNetworkTypesLegacy()
        }


    fun isNetworkAvailable(): Boolean {
        val types = networkTypes
        return isNetworkAvailableByTypes(types)
    }

    fun isActiveNetworkMetered(): Boolean {
        return connectivityManager.isActiveNetworkMetered
    }


    /**
     * Only wifi, mobile or ethernet count as available. ["vpn"] or ["other"] alone gives false,
     * while ["vpn","mobile"] gives true.
     */
    private fun isNetworkAvailableByTypes(types: List<String>) =
        types.contains(CONNECTIVITY_WIFI) || types.contains(CONNECTIVITY_MOBILE) ||
                types.contains(CONNECTIVITY_ETHERNET)


    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun getCapabilitiesFromNetwork(network: Network?): List<String> {
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        return getCapabilitiesList(capabilities)
    }

    /**
     * Null capabilities, or capabilities without INTERNET, give ["none"]. Otherwise each matching
     * transport adds a label in the order wifi, ethernet, vpn, mobile, bluetooth, so a VPN over
     * cellular gives ["vpn","mobile"]. If no listed transport matches, the result is ["other"].
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun getCapabilitiesList(capabilities: NetworkCapabilities?): List<String> {
        val types = mutableListOf<String>()

        if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI_AWARE
                )
            ) {
                types.add(CONNECTIVITY_WIFI)
            }

            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                types.add(CONNECTIVITY_ETHERNET)
            }

            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                types.add(CONNECTIVITY_VPN)
            }

            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                types.add(CONNECTIVITY_MOBILE)
            }

            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                types.add(CONNECTIVITY_BLUETOOTH)
            }
            if (types.isEmpty()) {
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    types.add(CONNECTIVITY_OTHER)
                }
            }
            if (types.isEmpty()) {
                types.add(CONNECTIVITY_NONE)
            }
        } else {
            types.add(CONNECTIVITY_NONE)
        }

        return types
    }

    /**
     * Pre-API 23 path. It yields exactly one label from the active NetworkInfo type, counting
     * WiMAX as wifi and unknown types as other. A missing or unconnected network gives ["none"].
     */
    @Suppress("DEPRECATION")
    private fun getNetworkTypesLegacy(): List<String> {
        val info = connectivityManager.activeNetworkInfo
        val types = mutableListOf<String>()
        if (info != null && info.isConnected) {
            when (info.type) {
                ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_MOBILE_DUN, ConnectivityManager.TYPE_MOBILE_HIPRI -> types.add(
                    CONNECTIVITY_MOBILE
                )
                ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIMAX -> types.add(CONNECTIVITY_WIFI)
                ConnectivityManager.TYPE_BLUETOOTH -> types.add(CONNECTIVITY_BLUETOOTH)
                ConnectivityManager.TYPE_ETHERNET -> types.add(CONNECTIVITY_ETHERNET)
                ConnectivityManager.TYPE_VPN -> types.add(CONNECTIVITY_VPN)
                else -> types.add(CONNECTIVITY_OTHER)
            }
        } else {
            types.add(CONNECTIVITY_NONE)
        }
        return types
    }

    fun bind() {
        // Only the first caller registers; later calls log and return.
        if (!bound.compareAndSet(false, true)) {
            Timber.d("Connectivity Already bind!")
            return
        }
        // API 24+ follows the default network through a callback. Older versions listen for the
        // connectivity broadcast and re-read the active network each time it arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Labels come from the network passed in, not from activeNetwork.
                    val types = getCapabilitiesFromNetwork(network)
                    sendNetworkTypes(types)
                    Timber.tag("Connectivity").d("onAvailable:$types")
                }

                override fun onCapabilitiesChanged(
                    network: Network,
                    networkCapabilities: NetworkCapabilities
                ) {
                    val types = getCapabilitiesList(networkCapabilities)
                    sendNetworkTypes(types)
                    Timber.tag("Connectivity").d("onCapabilitiesChanged:$types")
                }

                override fun onLost(network: Network) {
                    // A lost network has no capabilities left to read, so the current state is
                    // sampled after a delay instead.
                    sendCurrentNetworkTypesDelay()
                    Timber.tag("Connectivity").d("onLost")
                }
            }.also {
                connectivityManager.registerDefaultNetworkCallback(it)
            }
        } else {
            context.registerReceiver(this, IntentFilter(CONNECTIVITY_ACTION))
        }
        // Publishes the current state right away, so subscribers need not wait for the first
        // change event.
        sendNetworkTypes(networkTypes)
    }

    fun unbind() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            networkCallback?.let {
                connectivityManager.unregisterNetworkCallback(it)
            }
            // Cleared so that a later unbind on API 24+ skips unregistering.
            networkCallback = null
        } else {
            // Errors from unregistering, such as when the receiver was never registered, are
            // swallowed.
            try {
                context.unregisterReceiver(this)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * The intent's contents are ignored; the current labels are re-read instead.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        sendNetworkTypes(networkTypes)
    }


    companion object {
        const val CONNECTIVITY_NONE = "none"
        const val CONNECTIVITY_WIFI = "wifi"
        const val CONNECTIVITY_MOBILE = "mobile"
        const val CONNECTIVITY_ETHERNET = "ethernet"
        const val CONNECTIVITY_BLUETOOTH = "bluetooth"
        const val CONNECTIVITY_VPN = "vpn"
        const val CONNECTIVITY_OTHER = "other"
        const val CONNECTIVITY_ACTION =
            "android.net.conn.CONNECTIVITY_CHANGE"

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var INSTANCE: Connectivity? = null
        /**
         * Double-checked locking on the volatile INSTANCE creates one shared instance. It stores
         * the application context, so the static field holds no Activity.
         */
        fun of(context: Context): Connectivity {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Connectivity(
                    context.applicationContext
                ).also {
                    INSTANCE = it
                }
            }
        }
    }
}
