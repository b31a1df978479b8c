/*
 * Builds the request body JSON: a fixed version, the events' stored JSON strings inserted verbatim
 * as an array, and Gson-serialized device info.
 */
package guru.core.analytics.utils

import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.store.DeviceInfoStore

object ApiParamUtils {

  private const val VERSION = 10

  internal fun generateApiParam(events: List<EventEntity>): String {
    val jsonString = GsonUtil.gson.toJson(DeviceInfoStore.getDeviceInfo())
    return "{\"version\":$VERSION," +
        "\"events\":[${events.joinToString(",") { it.json }}]," +
        "\"deviceInfo\":$jsonString}"
  }
}
