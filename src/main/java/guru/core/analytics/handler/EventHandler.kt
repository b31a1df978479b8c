/*
 * Process-wide registry of callbacks that receive analytics status codes as an Int plus optional
 * text. Callers reach it through the lazily built INSTANCE and notify with an AnalyticsCode, whose
 * number is what listeners see.
 */
package guru.core.analytics.handler

import guru.core.analytics.utils.GsonUtil
import java.util.concurrent.CopyOnWriteArraySet

internal class EventHandler private constructor() {

    fun hasListener(): Boolean = listeners.isNotEmpty()

    /**
     * A copy-on-write set stores the same callback instance once, and notify iterates a snapshot,
     * so a listener may add or remove callbacks while being called.
     */
    private val listeners = CopyOnWriteArraySet<(Int, String?) -> Unit>()

    fun addEventHandler(callback: (Int, String?) -> Unit) {
        listeners.add(callback)
    }

    fun removeEventHandler(callback: (Int, String?) -> Unit) {
        listeners.remove(callback)
    }

    fun clearEventHandler() {
        listeners.clear()
    }

    fun notifyEventHandler(code: AnalyticsCode, errorInfo: String? = null) {
        if (listeners.isEmpty()) return
        val iterator = listeners.iterator()
        while (iterator.hasNext()) {
            val listener = iterator.next()
            listener.invoke(code.code, errorInfo)
        }
    }

    fun notifyEventHandler(code: AnalyticsCode, extMap: Map<String, Any?>?) {
        // Returning early here also avoids serializing the map to JSON when no one would receive
        // it.
        if (listeners.isEmpty()) return
        // The extra map is passed on as JSON; an empty map sends no info
        val errorInfo: String? = if (extMap.isNullOrEmpty()) {
            null
        } else {
            GsonUtil.gson.toJson(extMap)
        }
        notifyEventHandler(code, errorInfo)
    }

    companion object {
        /**
         * lazy initializes under synchronization by default, so concurrent first accesses share
         * one instance.
         */
        val INSTANCE: EventHandler by lazy {
            EventHandler()
        }
    }
}
