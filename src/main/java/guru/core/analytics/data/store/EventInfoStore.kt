/*
 * Keeps the process-wide analytics context in BehaviorSubjects and turns EventItem objects into
 * EventEntity records. That context is a per-process session id, user properties, supplementary
 * event params and a map of named ids. initialize runs its body once: it records the app version,
 * fills device info, reconciles persisted ids with in-memory ones through restoreIds, loads the
 * audit counters and only then stores the PreferencesManager. Until that last step the id setters
 * change only memory, so ids set early reach preferences through restoreIds. deriveEvent captures
 * the current ids, properties and supplementary params into a JSON payload for each event.
 */
package guru.core.analytics.data.store

import android.content.Context
import guru.core.analytics.Constants
import guru.core.analytics.data.db.model.Event
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.db.model.EventPriority
import guru.core.analytics.data.db.model.ParamValue
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.utils.AndroidUtils
import guru.core.analytics.utils.DateTimeUtils
import guru.core.analytics.utils.GsonUtil
import io.reactivex.subjects.BehaviorSubject
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

object EventInfoStore {
    var preferenceMgr: PreferencesManager? = null

    @JvmStatic
    val SESSION: String by lazy { UUID.randomUUID().toString() }

    val initialized = AtomicBoolean(false)

    /**
     * Params merged into every derived event; session_id holds an Int, so createParamValue stores
     * it as a long value.
     */
    private val supplementEventParamsSubject =
        BehaviorSubject.createDefault<Map<String, Any>>(
            hashMapOf(
                "screen_name" to "main",
                "session_id" to SESSION.hashCode()
            ))

    private val propertiesSubject =
        BehaviorSubject.createDefault<ConcurrentHashMap<String, String>>(
            ConcurrentHashMap<String, String>().apply {
                // The properties map starts with guru_anm set to default until a caller overwrites
                // it.
                this["guru_anm"] = "default"
            })

    /**
     * Named ids keyed by firebaseId, uid, adjustId, deviceId and adId; deriveEvent copies the
     * whole map into each event.
     */
    private val idsSubject = BehaviorSubject.createDefault<Map<String, String>>(
        hashMapOf()
    )

    fun initialize(ctx: Context) {

        // compareAndSet lets only the first caller run the setup, even if several threads call
        // initialize at once.
        if (initialized.compareAndSet(false, true)) {
            val appVersion = AndroidUtils.getAppVersion(ctx)
            setUserProperty("app_version", appVersion)
            DeviceInfoStore.setDeviceInfo(ctx)
            val prefMgr = PreferencesManager.getInstance(ctx)

            restoreIds(prefMgr)
            // Stored counters that are null start the audit totals at 0.
            GuruAnalyticsAudit.total = prefMgr.eventCountAll ?: 0
            GuruAnalyticsAudit.uploaded = prefMgr.eventCountUploaded ?: 0
            GuruAnalyticsAudit.deleted = prefMgr.eventCountDeleted ?: 0

            // Assigned last, so id setter calls made before this point do not write preferences
            // directly.
            preferenceMgr = prefMgr
        }
    }

    // Reconciles the persisted ids with those already set in memory; in-memory ids win.
    private fun restoreIds(pm: PreferencesManager) {


        // A preference read that throws or returns null is treated as an empty stored id.
        val storedFirebaseId = runCatching { pm.firebaseId ?: "" }.getOrDefault("")
        val storedUid = runCatching { pm.userId ?: "" }.getOrDefault("")
        val storedAdId = runCatching { pm.adId ?: "" }.getOrDefault("")
        val storedAdjustId = runCatching { pm.adjustId ?: "" }.getOrDefault("")
        val storedDeviceId = runCatching { pm.deviceId ?: "" }.getOrDefault("")

        var msg = "restoreIds: "

        // Each id follows the same rule. If a stored value exists and a non-null in-memory value
        // differs from it, preferences are overwritten with the in-memory value. Otherwise the
        // stored value is loaded into memory. With nothing stored, any in-memory value is
        // persisted. Example: stored uid a and in-memory uid b leave preferences holding b and log
        // [uid]:a=>b.
        if (storedFirebaseId.isNotEmpty()) {
            val v = getId("firebaseId")
            if (v != null && v != storedFirebaseId) {
                pm.firebaseId = v
                msg = msg + " [firebaseId]:${storedFirebaseId}=>$v "
            } else {
                setIds("firebaseId", storedFirebaseId)
                msg = msg + " [firebaseId]:${storedFirebaseId} "
            }
        } else {
            getId("firebaseId")?.let { v ->
                pm.firebaseId = v
            }
        }

        if (storedUid.isNotEmpty()) {
            val v = getId("uid")
            if (v != null && v != storedUid) {
                pm.userId = v
                msg += " [uid]:${storedUid}=>${v} "
            } else {
                setIds("uid", storedUid)
                msg += " [uid]:${storedUid} "
            }
        } else {
            getId("uid")?.let { v ->
                pm.userId = v
            }
        }

        if (storedAdjustId.isNotEmpty()) {
            val v = getId("adjustId")
            if (v != null && v != storedAdjustId) {
                pm.adjustId = v
                msg += " [adjustId]:${storedAdjustId}=>${v} "
            } else {
                setIds("adjustId", storedAdjustId)
                msg += " [adjustId]:${storedAdjustId} "
            }
        } else {
            getId("adjustId")?.let { v ->
                pm.adjustId = v
            }
        }
        if (storedDeviceId.isNotEmpty()) {
            val v = getId("deviceId")
            if (v != null && v != storedDeviceId) {
                pm.deviceId = v
                msg += " [deviceId]:${storedDeviceId}=>${v} "
            } else {
                setIds("deviceId", storedDeviceId)
                msg += " [deviceId]:${storedDeviceId} "
            }
        } else {
            getId("deviceId")?.let { v ->
                pm.deviceId = v
            }
        }

        if (storedAdId.isNotEmpty()) {
            val v = getId("adId")
            if (v != null && v != storedAdId) {
                pm.adId = v
                msg += " [adId]:${storedAdId}=>${v} "
            } else {
                setIds("adId", storedAdId)
                msg += " [adId]:${storedAdId} "
            }
        }else{
            getId("adId")?.let { v ->
                pm.adId = v
            }
        }

        Timber.tag("EventInfoStore").i(msg)

        Timber.tag("EventInfoStore").i("${getIds()}")
    }

    /**
     * Falls back to an empty map if the subject holds no value.
     */
    private fun getIds(): Map<String, String> = idsSubject.value ?: hashMapOf()


    private fun setIds(value: Map<String,String>) = idsSubject.onNext(value)

    /**
     * The getter returns the subject's current map itself, so setUserProperty and
     * removeUserProperties mutate it in place without emitting a new value.
     */
    var properties: ConcurrentHashMap<String, String>
        get() = propertiesSubject.value ?: ConcurrentHashMap()
        set(value) = propertiesSubject.onNext(value)

    /**
     * The fallback repeats the initial defaults and is used only if the subject holds no value.
     */
    private var supplementEventParams:Map<String,Any> get() = supplementEventParamsSubject.value ?: hashMapOf(
        "screen_name" to "main",
        "session_id" to SESSION.hashCode()
    )
    set(value){
            supplementEventParamsSubject.onNext(value)
        }

    fun setScreen(screen: String) {
        // Publishes a new map with screen_name replaced, keeping session_id as it was.
        supplementEventParams = supplementEventParams + mapOf("screen_name" to screen)
    }
    fun setUserProperty(name: String, value: String?) {
        // A null value is stored as an empty string rather than removing the key.
        properties[name] = value ?: ""
    }
    fun removeUserProperties(keys: Set<String>) {
        if (keys.isEmpty()) return
        keys.forEach {
            properties.remove(it)
        }
    }

    private fun setIds(idName: String, id: String) {
        // Publishes a new map with the entry added or replaced instead of mutating the current
        // one.
        setIds(getIds() + (idName to id))
    }

    internal fun getId(idName: String) : String? = getIds()[idName]

    /**
     * Empty ids are ignored. The new id always goes into memory, but preferences are written only
     * when it differs from the previous in-memory value and initialize has already set
     * preferenceMgr. The other id setters below follow the same pattern.
     */
    fun setDeviceId(deviceId: String) {
        if (deviceId.isNotEmpty()) {
            val v = getId("deviceId") ?: ""
            setIds("deviceId", deviceId)
            if (v != deviceId) {
                preferenceMgr?.deviceId = deviceId
            }
        }
    }


    fun setUid(uid :String) {
        if (uid.isNotEmpty()) {
            val v = getId("uid") ?: ""
            setIds("uid", uid)
            if (v != uid) {
                preferenceMgr?.userId = uid
            }
        }
    }

    fun setAdjustId(adjustId: String) {
        if (adjustId.isNotEmpty()) {
            val v = getId("adjustId") ?: ""
            setIds("adjustId",adjustId)
            if (v != adjustId) {
                preferenceMgr?.adjustId = adjustId
            }
        }
    }

    fun setAdId(adId: String) {
        if (adId.isNotEmpty()) {
            val v = getId("adId") ?: ""

            setIds("adId", adId)
            if (v != adId) {
                preferenceMgr?.adId = adId
            }
        }
    }

    fun setFirebaseId(firebaseId: String) {
        if (firebaseId.isNotEmpty()) {
            val v = getId("firebaseId") ?: ""

            setIds("firebaseId", firebaseId)
            if (v != firebaseId) {
                preferenceMgr?.firebaseId = firebaseId
            }
        }
    }

    // Integers are stored as long values, floating point numbers as doubles, anything else as its string form.
    private fun createParamValue(v: Any): ParamValue {
        return when (v) {
            is Int -> ParamValue(intValue = v.toLong())
            is Long -> ParamValue(intValue = v)
            is Double -> ParamValue(floatValue = v)
            is Float -> ParamValue(floatValue = v.toDouble())
            else -> ParamValue(stringValue = v.toString())
        }
    }

    internal fun deriveEvent(event: EventItem, priority: Int = EventPriority.DEFAULT, uploading: Boolean = false, elapsed: Long = 0L): EventEntity {
        // LinkedHashMap keeps insertion order: item fields first, then caller params, then
        // supplementary params. Supplementary params overwrite any caller param with the same key,
        // such as screen_name.
        val emap = LinkedHashMap<String, ParamValue>()
        if (!event.itemCategory.isNullOrBlank()) emap["item_category"] = ParamValue(stringValue = event.itemCategory)
        if (!event.itemName.isNullOrBlank()) emap["item_name"] = ParamValue(stringValue = event.itemName)
        if (event.value != null) emap["value"] = createParamValue(event.value)

        event.params?.let { map ->
            map.forEach { entry ->
                emap[entry.key] = createParamValue(entry.value)
            }
        }

        supplementEventParams.forEach { (k,v) ->
            emap[k] = createParamValue(v)
        }

        // The same UUID serves as the entity id and as the id inside the serialized Event.
        val id = UUID.randomUUID().toString()

        // elapsed shifts the timestamp back: elapsed 0 keeps the current eventAt value, and
        // elapsed 500 yields a value 500 smaller.
        val eventAt = DateTimeUtils.eventAt() - elapsed

        // The uploading flag becomes 1 or 0 in the entity. eventAt and the event name are also
        // stored as separate fields outside the JSON payload.
        return EventEntity(
            id,
            SESSION,
            Event(
                eventAt,
                event.eventName,
                getIds(),
                emap,
                properties,
                id
            ).let {
                // The Event is serialized to JSON with Gson here, so the ids and properties are
                // captured as they are at this moment.
                GsonUtil.gson.toJson(it)
            },
            "", priority, if (uploading) 1 else 0, eventAt, event.eventName, Constants.VERSION
        )
    }
}
