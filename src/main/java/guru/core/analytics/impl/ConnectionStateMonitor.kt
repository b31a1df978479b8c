/*
 * Turns connectivity callbacks into a running counter. Each bind, onAvailable and onLost adds one
 * to the value held by a BehaviorSubject. networkChanged exposes that value as a Flowable that
 * drops items under backpressure, so a new subscriber first gets the latest count and then each
 * increment. bind registers for cellular or WiFi networks, and unbind unregisters through the
 * context it is given.
 */
package guru.core.analytics.impl

import android.app.Service
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.BehaviorSubject

/**
 * 网络状态监听
 *
 * Collect network changed States
 *
 * 重写了网络变化监听函数，监听网络变化状态
 *
 * 提供网络变化计数的Observable。BehaviorSubj除了监听数据变化外还会将最后一次发送的消息重新发送给新的订阅者。
 *
 * @constructor
 */
class ConnectionStateMonitor(private val context: Context) : ConnectivityManager.NetworkCallback() {

  private val TAG = "ConnectionStateMonitor"

  /**
   * 设置它的value初始值为0
   */
  private val networkChangedSubject = BehaviorSubject.createDefault(0)

  /**
   * Built on the first bind and reused by later binds.
   */
  private var networkRequest: NetworkRequest? = null

  /**
   * 提供网络变化通知的Flowable
   */
  val networkChanged: Flowable<Int>
    get() = networkChangedSubject.toFlowable(BackpressureStrategy.DROP)

  /**
   * 注册网络状态监听器
   *
   * 仅监控蜂窝移动网络以及WiFi数据状态。
   */
  fun bind() {
    if (networkRequest == null) {
      //仅监控蜂窝移动网络以及WiFi数据状态
      networkRequest = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .build()
    }
    // bind also bumps the counter itself, so the first bind moves the value from the default 0 to
    // 1.
    connectivityManager.registerNetworkCallback(networkRequest!!, this)
    networkChanged()
  }

  /**
   * 取消注册网络状态监听器
   *
   * @param context
   */
  fun unbind(context: Context?) {
    (context?.getSystemService(Service.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.let {
      // A null context or a missing connectivity service leaves the callback registered.
      it.unregisterNetworkCallback(this)
    }
  }

  private val connectivityManager by lazy { context.getSystemService(Service.CONNECTIVITY_SERVICE) as ConnectivityManager }

  /**
   * 网络状态流更新
   *
   * 递增变化计数并通知subscribers
   */
  private fun networkChanged() {
    // 在最后一个值（默认为0）的基础上加1并发射到 Flowable networkChanged
    val currentValue = networkChangedSubject.value ?: 0
    // The subject starts at 0, so the value is never null here. For example, bind emits 1,
    // onAvailable then emits 2, and onLost emits 3.
    networkChangedSubject.onNext(currentValue + 1)
  }

  override fun onAvailable(network: Network) {
    super.onAvailable(network)
    // Subscribers learn only that something changed, not which network or which state.
    networkChanged()
  }

  override fun onLost(network: Network) {
    super.onLost(network)
    networkChanged()
  }
}
