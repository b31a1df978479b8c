package guru.core.analytics.impl

import android.os.SystemClock

/**
 * 用于管理和记录应用程序生命周期中的关键时间点的对象。
 *
 * 该类提供了记录各种关键事件（如SDK初始化、会话开始等）时间戳的功能。
 */
object AnchorAt {

    /**
     * Seeded 2000 ms before this object first loads, so elapsedAt on it reads at least 2000 right
     * after startup.
     */
    const val PREDICTED_LAUNCHED = "PREDICTED_LAUNCHED"

    /**
     * SDK初始化开始的时间点常量
     */
    const val SDK_INIT = "SDK_INIT"

    /**
     * SDK初始化完成的时间点常量
     */
    const val SDK_INIT_COMPLETED = "SDK_INIT_COMPLETED"

    /**
     * 会话开始的时间点常量
     */
    const val SESSION_START = "SESSION_START"

    /**
     * 存储锚点时间的映射表
     * 
     * 存储格式：key -> SystemClock.elapsedRealtime()
     * 
     * 使用 elapsedRealtime() 而非 currentTimeMillis() 的优势：
     * - 不受系统时间调整影响
     * - 包含设备休眠时间
     * - 适合测量短时间间隔
     */
    private val anchorAtMap = mutableMapOf(PREDICTED_LAUNCHED to SystemClock.elapsedRealtime() - 2_000)

    /**
     * 记录指定键对应事件的时间点
     * 
     * @param name 事件标识，如[SDK_INIT]、[SESSION_START]等
     */
    fun recordAt(name: String) {
        // Recording an existing name overwrites it, so only the latest time is kept.
        anchorAtMap[name] = SystemClock.elapsedRealtime()
    }

    /**
     * 获取从指定锚点事件到当前时间的耗时
     * 
     * 用于计算特定事件发生后经过的时间，单位为毫秒。
     * 
     * @param name 锚点事件标识
     * @return 从锚点事件到当前时间的耗时（毫秒）
     */
    fun elapsedAt(name: String): Long {
        val now = SystemClock.elapsedRealtime()
        // An unrecorded name falls back to now, so the result is 0 instead of an error.
        return now - (anchorAtMap[name] ?: now)
    }

    /**
     * 获取两个锚点事件之间的时间差
     * 
     * 用于计算从起始事件到终止事件的耗时，单位为毫秒。
     * 
     * @param begin 起始事件标识
     * @param end 终止事件标识
     * @return 两个事件之间的时间差（毫秒）
     */
    fun diffAt(begin: String, end: String): Long {
        val now = SystemClock.elapsedRealtime()
        // A missing anchor counts as now; with only begin recorded at 1000 and now 1500, the
        // result is 500.
        return (anchorAtMap[end] ?: now) - (anchorAtMap[begin] ?: now)
    }
}
