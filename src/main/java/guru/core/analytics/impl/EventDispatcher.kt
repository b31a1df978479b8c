/*
 * Buffers analytics events in memory until start is called, then writes them and later events into
 * the database's event table via EventInfoStore.deriveEvent. Events delivered before start are
 * queued; start drains the queue once, and later deliveries drain any leftovers before writing
 * their own event. Property calls skip the queue.
 */
package guru.core.analytics.impl

import android.os.SystemClock
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.data.store.EventInfoStore
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

data object EventDispatcher : EventDeliver {

  private val pendingEvents = ConcurrentLinkedQueue<PendingEvent>()

  private val started = AtomicBoolean(false)

  private fun dispatchPendingEvent() {
    Timber.d("EventDispatcher dispatchPendingEvent ${pendingEvents.size}!")
    if (pendingEvents.isNotEmpty()) {
      while (true) {
        // poll hands each queued event to only one caller, so concurrent drains never write an
        // event twice.
        val pendingEvent = pendingEvents.poll() ?: break
        val now = SystemClock.elapsedRealtime()
        // Events queued before start carry how long they waited since being delivered
        val entity =
          EventInfoStore.deriveEvent(
            pendingEvent.item,
            pendingEvent.options.priority,
            elapsed = now - pendingEvent.at
          )
        val eventDao = GuruAnalyticsDatabase.getInstance().eventDao()
        eventDao.addEvent(entity)
      }
    }
  }

  fun start() {
    // compareAndSet lets only the first start call drain the queue and set the audit flag; later
    // calls do nothing.
    if (started.compareAndSet(false, true)) {
      Timber.d("EventDispatcher started!")
      dispatchPendingEvent()
      GuruAnalyticsAudit.eventDispatcherStarted = true
    }
  }

  override fun deliverEvent(item: EventItem, options: AnalyticsOptions) {
    if (started.get()) {
      Timber.d("EventDispatcher deliverEvent!")
      // Draining first writes any events queued before this one ahead of it.
      dispatchPendingEvent()
      val entity =
        EventInfoStore.deriveEvent(item, options.priority)
      val eventDao = GuruAnalyticsDatabase.getInstance().eventDao()
      eventDao.addEvent(entity)
    } else {
      Timber.d("EventDispatcher deliverEvent pending!")
      pendingEvents.offer(PendingEvent(item, options))
      // start may have drained the queue between the check above and the offer.
      if (started.get()) dispatchPendingEvent()
    }
  }

  override fun deliverProperty(name: String, value: String) {
    EventInfoStore.setUserProperty(name, value)
  }

  override fun removeProperties(keys: Set<String>) {
    EventInfoStore.removeUserProperties(keys)
  }
}
