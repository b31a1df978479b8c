/*
 * Groups the string keys and fixed string values used across the analytics package into nested
 * objects by topic: event fields and event names, user ids, device info, user properties, and the
 * allowed values for anm state, device type and platform. Everything is internal, so none of it is
 * visible outside the module.
 */
package guru.core.analytics

internal object Constants {
    /**
     * This Int shares its name with the string keys Event.VERSION and DeviceInfo.VERSION, so a
     * reference must name the enclosing object to get the intended one.
     */
    internal const val VERSION = 10
    internal object Event {
        internal const val VERSION = "version"
        internal const val TIMESTAMP = "timestamp"
        internal const val EVENT = "event"
        internal const val PARAM = "param"
        internal const val SCREEN = "screen_name"
        internal const val SESSION_ID = "session_id"
        internal const val ITEM_CATEGORY = "item_category"
        internal const val ITEM_NAME = "item_name"
        internal const val VALUE = "value"
        /**
         * The constant's name does not match its string value, so searching the code for
         * "guru_engagement" only finds this declaration and not the places that use Event.FG.
         */
        internal const val FG = "guru_engagement"
        internal const val DURATION = "duration"
        internal const val FIRST_OPEN = "first_open"
        internal const val ERROR_PROCESS = "error_process"
        internal const val PROCESS = "process"
        internal const val SESSION_START = "session_start"
        internal const val SDK_INIT = "guru_sdk_init"
        internal const val SDK_INIT_COMPLETE = "guru_sdk_init_complete"
    }

    /**
     * These keys are camelCase, unlike the snake_case keys in Event and Properties, and changing a
     * value changes the key string at every use.
     */
    internal object Ids {
        internal const val DEVICE_ID = "deviceId"
        internal const val UID = "uid"
        internal const val ADJUST_ID = "adjustId"
        internal const val AD_ID = "adId"
        internal const val FIREBASE_ID = "firebaseId"
    }

    internal object DeviceInfo {
        internal const val APP_ID = "appId"
        internal const val PLATFORM = "platform"
        internal const val COUNTRY = "country"
        internal const val VERSION = "version"
        internal const val TZ_OFFSET = "tzOffset"
        internal const val DEVICE_TYPE = "deviceType"
        internal const val BRAND = "brand"
        internal const val MODEL = "model"
        internal const val SCREEN_H = "screenH"
        internal const val SCREEN_W = "screenW"
        internal const val OS_VERSION = "osVersion"
        internal const val LANGUAGE = "language"
        internal const val SDK_BUILD_ID = "sdkBuildId"
        internal const val SDK_VERSION = "sdkVersion"
    }

    internal object Properties {
        internal const val FIRST_OPEN_TIME = "first_open_time"
        internal const val B_LEVEL = "b_level"
        internal const val B_PLAY = "b_play"
        internal const val GRADE = "grade"
        internal const val IS_IAP_USER = "is_iap_user"
        internal const val IAP_COIN = "iap_coin"
        internal const val NONIAP_COIN = "noniap_coin"
        internal const val COIN = "coin"
        internal const val EXP = "exp"
        internal const val HP = "hp"
        internal const val GURU_ANM = "guru_anm"
    }

    internal object AnmState {
        internal const val CRONET = "cronet"
        internal const val DEFAULT = "default"
    }
    
    internal object DeviceType {
        internal const val TABLET = "tablet"
        internal const val MOBILE = "mobile"
        internal const val PC = "pc"
    }

    internal object Platform{
        /**
         * Platform values are upper case while DeviceType values are lower case, so string
         * comparisons against them are case-sensitive.
         */
        internal const val ANDROID = "ANDROID"
        internal const val IOS = "IOS"
    }
}
