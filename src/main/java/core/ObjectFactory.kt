package core

import android.content.Context
import android.os.Parcelable
import app.model.BaseModel
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import vallatix.BaseEvent
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Creates the SDK's objects and keeps the ones that allow caching; the SDK's properties (merchant
 * id, environment, app id, flow id ...), the app context and the session id are shared by every
 * factory. It travels in intents as a Parcelable; the properties stay in the process.
 */
@Parcelize
class ObjectFactory() : Parcelable {

    /**
     * Not parceled: a factory rebuilt from an intent starts with an empty cache and creates its
     * own instances.
     */
    @IgnoredOnParcel
    private val cache = ConcurrentHashMap<Class<*>, Any>()

    constructor(context: Context) : this() {
        // Keeps the application context, not an Activity; appContext and sessionId are shared, so
        // every new factory starts a new session for all.
        appContext = context.applicationContext ?: context
        sessionId = UUID.randomUUID().toString()
    }

    fun <T> get(type: Class<T>): T = get(type, null)

    /**
     * A new instance by its no-arg constructor, set up through init when it is an
     * ObjectFactoryInitializationStrategy, and kept for the next call when it allows caching.
     */
    fun <T> get(type: Class<T>, initializationBundle: InitializationBundle?): T {
        // A cached instance is returned as is; the bundle passed with this call is then ignored.
        cache[type]?.let { return type.cast(it)!! }
        // Needs an accessible no-arg constructor, else newInstance throws.
        val instance = type.getDeclaredConstructor().newInstance()
        if (instance is ObjectFactoryInitializationStrategy) {
            instance.init(this, initializationBundle)
            // Only initialization strategies can be cached; any other class is created anew on
            // every call.
            if (instance.isCachingAllowed()) {
                cache[type] = instance
            }
        }
        return instance
    }

    /** A model whose JSON carries the given status code. */
    fun baseEvent(statusCode: String): BaseModel =
        get(BaseEvent::class.java).apply { put("statusCode", statusCode) }

    /** Key/value bundle handed to ObjectFactoryInitializationStrategy.init. */
    class InitializationBundle : ObjectFactoryInitializationStrategy {
        private val values = HashMap<String, Any?>()

        fun put(key: String, value: Any?) {
            values[key] = value
        }

        @Suppress("UNCHECKED_CAST")
        fun <T> get(key: String, default: T): T = if (values.containsKey(key)) values[key] as T else default

        override fun init(objectFactory: ObjectFactory, initializationBundle: InitializationBundle?) {}

        override fun isCachingAllowed(): Boolean = false
    }

    companion object {
        private const val CHECKSUM_SALT = "b2c7e6a0-sdk-event"

        /**
         * Process-wide and synchronized: every factory and thread sees the same properties.
         */
        internal val properties: MutableMap<String, Any?> = java.util.Collections.synchronizedMap(HashMap())

        lateinit var appContext: Context

        @JvmStatic
        var sessionId: String? = null

        @JvmStatic
        fun put(key: String, value: Any?) {
            properties[key] = value
        }

        @JvmStatic
        fun get(key: String): Any? = properties[key]

        /** Salt of the X-SDK-CHECKSUM header of the event request. */
        @JvmStatic
        fun getChecksumSalt(): String = CHECKSUM_SALT
    }
}
