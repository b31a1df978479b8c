/*
 * Observes process-wide lifecycle events through ProcessLifecycleOwner once initialize has
 * registered the observer. ON_START forwards LIFECYCLE_START to EventHandler. ON_RESUME starts the
 * FgHelper, and ON_PAUSE stops it before forwarding LIFECYCLE_PAUSE.
 */
package guru.core.analytics.impl

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import timber.log.Timber

/**
 * 应用程序生命周期监控器
 *
 * 使用LifecycleEventObserver监控应用程序的生命周期事件，并通知EventHandler和前台辅助器。
 */
class AppLifecycleMonitor(context: Context) {

  /**
   * 生命周期事件观察者
   */
  private val eventObserver = LifecycleEventObserver { _, event ->
    when (event) {
      Lifecycle.Event.ON_START -> {
        Timber.d("AppLifecycleMonitor_ON_START")
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.LIFECYCLE_START)
      }

      Lifecycle.Event.ON_RESUME -> {
        Timber.d("AppLifecycleMonitor_ON_RESUME")
        fgHelper.start()
      }

      Lifecycle.Event.ON_PAUSE -> {
        Timber.d("AppLifecycleMonitor_ON_PAUSE")
        // The helper is stopped before the pause code is sent.
        fgHelper.stop()
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.LIFECYCLE_PAUSE)
      }

      Lifecycle.Event.ON_STOP -> {
        Timber.d("AppLifecycleMonitor_ON_STOP")
      }

      else -> {
      }
    }
  }

  /**
   * Lazy, so the helper is built on first use; initialize forces creation through
   * ensureInitialized before any resume event can call start.
   */
  private val fgHelper: FgHelper by lazy { FgHelper(context) }

  fun initialize() {
    ProcessLifecycleOwner.get().lifecycle.addObserver(eventObserver)
    fgHelper.ensureInitialized()
  }

  companion object {
    private const val TAG = "AppLifecycleMonitor"
  }
}
