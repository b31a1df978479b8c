package guru.core.analytics.impl

import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem

/**
 * 事件传递器接口，专注于事件分发相关的操作，
 * 不包含SDK初始化、上下文管理、偏好设置等其他职责。
 *
 * 该接口负责处理分析事件的传递以及属性管理。
 *
 * 主要职责：
 * - 事件数据的传递和处理
 * - 属性的设置和移除
 */
interface EventDeliver {
  /**
   * 传递事件数据
   *
   * @param item 事件项目
   * @param options 事件选项
   */
  fun deliverEvent(item: EventItem, options: AnalyticsOptions)

  /**
   * Delivers one named property with a string value.
   */
  fun deliverProperty(name: String, value: String)

  /**
   * Removes every property whose name is in keys.
   */
  fun removeProperties(keys: Set<String>)
}
