/*
 * Runs a background upload of locally stored analytics events under WorkManager. createWork first
 * asks the running GuruAnalytics instance to force an upload. Only when that returns false does it
 * initialize the database and event store and build a repository through buildGuruRepository. It
 * then runs an EventEngine that validates events before uploading them in batches of 500.
 * buildGuruRepository sets the DNS mode on ServiceLocator first, then picks a stored http(s) base
 * URL or falls back to a "|"-separated IP list. Every path returns Result.success(), including
 * errors, so WorkManager never retries this work.
 */
package guru.core.analytics.impl

import android.content.Context
import android.net.Uri
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.api.GuruRepository
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.api.dns.DnsMode
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.log.PersistentTree
import io.reactivex.Single
import timber.log.Timber

/**
 * 分析数据上传工作器
 *
 * 继承自RxWorker，负责在后台执行分析数据的上传任务。
 * 主要功能包括：
 * - 初始化分析系统组件
 * - 验证和处理待上传的事件数据
 * - 将数据上传到指定的服务器端点
 * - 处理上传结果和错误情况
 *
 * 工作流程：
 * 1. 通过WorkManager在后台调度执行
 * 2. 初始化数据库和存储组件
 * 3. 验证本地存储的事件数据
 * 4. 批量上传事件到远程服务器
 * 5. 返回工作状态（出错时同样返回成功）
 *
 * @param context 应用上下文，用于系统服务访问和资源加载
 * @param workerParams WorkManager提供的参数容器，包含工作配置和输入数据
 */
class AnalyticsWorker(private val context: Context, workerParams: WorkerParameters) :
  RxWorker(context.applicationContext, workerParams) {

  /**
   * 构建Guru分析仓库实例
   *
   * 根据配置和网络条件创建合适的数据仓库实例，支持DNS解析策略和上传地址配置。
   * 首先检查预配置的服务端点，如果不可用则使用备用IP地址列表。
   *
   * @param context 应用上下文
   * @return 配置好的Guru数据仓库实例
   */
  private fun buildGuruRepository(context: Context): GuruRepository {
    val preferenceMgr = PreferencesManager.getInstance(context)
    // 确定DNS解析模式。为null时默认为DnsMode.DEFAULT。
    val dnsMode = preferenceMgr.dnsMode ?: DnsMode.DEFAULT
    // The mode is pushed into ServiceLocator before either provideGuruRepository call below.
    ServiceLocator.setDnsMode(dnsMode)
    // 优先尝试从配置中获取预设的上传端点。
    val baseUrl = preferenceMgr.uploadEventBaseUrl
    Timber.tag("AnalyticsWorker").i("baseUrl: $baseUrl useCompositeDns: $dnsMode")
    if (baseUrl != null) {
      try {
        // 验证URL格式并应用DNS模式进行仓库初始化
        if (Uri.parse(baseUrl).scheme?.startsWith("http") == true) {
          return ServiceLocator.provideGuruRepository(context, Uri.parse(baseUrl))
        }
      } catch (t: Throwable) {
        // URL解析失败，记录警告后改用备选地址。
        Timber.w("[Worker] Invalid base url: $baseUrl")
      }
    }
    // 如果预设端点不可用，则准备IP地址列表作为备选上传地址。
    // 从预存的偏好设置中获取以"|"分隔的IP地址字符串。
    val ipAddress = preferenceMgr.uploadIpAddressList?.split("|")
    // For example "a|b" gives two entries. split on a non-null string always returns at least one
    // element, so this check mainly skips a missing preference.
    if (ipAddress?.isNotEmpty() == true) {
      ServiceLocator.setUploadIpAddress(ipAddress)
    }
    return ServiceLocator.provideGuruRepository(context)
  }

  /**
   * 创建并执行分析数据上传工作
   *
   * 作为WorkManager工作方法，负责协调整个数据上传流程。
   * 首先尝试通过GuruAnalytics.forceUpload进行快速上传，
   * 失败时再执行完整的数据库初始化和事件处理流程。
   *
   * @return Single<Result> 返回工作执行结果的响应式流
   */
  override fun createWork(): Single<Result> {
    // 确保只有一个Guru.Persistent.Tree.
    if (GuruAnalyticsImpl.timberPlanted.compareAndSet(false, true)) {
      // The flag is shared with GuruAnalyticsImpl, so only one PersistentTree is planted per
      // process even if the worker runs repeatedly.
      Timber.plant(PersistentTree(context, true))
    }
    // 尝试通过现有分析器实例，易于上传
    val result = GuruAnalytics.INSTANCE.forceUpload("AnalyticsWorker")
    Timber.d("OnWork..forceUpload:$result")
    // True means the live instance took over the upload, so no local database setup is done.
    if (result) return Single.just(Result.success())
    // 初始化数据库系统组件。
    GuruAnalyticsDatabase.initialize(context)
    EventInfoStore.initialize(context)
    Timber.d("OnWork..initialized")
    // 创建事件处理引擎实例
    val engine = EventEngine(context = context, guruRepository = buildGuruRepository(context))
    // 执行事件流水线：先验证，再上传
    return engine.validateEvents()
      .doOnSuccess { (deleted, reset) ->
        Timber.d("validateEvents deleted:$deleted reset:$reset")
      }
      .toFlowable()
      .flatMap {
        // uploadEvents runs once after validation succeeds. toList waits for all its emissions
        // before the result becomes success, and onErrorReturn turns any validation or upload
        // error into success too.
        engine.uploadEvents(500)
      }
      .map { true }
      .toList()
      .map { Result.success() }
      .onErrorReturn { Result.success() }
  }

  companion object {
    /**
     * 工作任务标签，用于标识和查询特定类型的工作
     */
    const val WORKER_TAG = "AnalyticsUploader"
    
    /**
     * 工作名称，用于WorkManager中唯一标识此工作任务
     */
    const val WORKER_NAME = WORKER_TAG
  }
}
