/*
 * Binds to a service with the given intent and, once connected, calls process on a MerchantBridge
 * proxy from a pool thread. The call passes the method's name, its request and the app's package
 * name. The service's answer goes to the callback through respond. When the call throws or the
 * service disconnects, a client-died JSON goes there instead. The responded flag lets only the
 * first answer through, and the connection unbinds itself after the call, whether it succeeded or
 * not.
 */
package adjic

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.bridge.MerchantBridge
import app.sdk.ThreadPoolStrategy
import com.valdano.intent.sdk.api.RequestCallback
import core.ObjectFactory
import logging.Logger
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One bind to the wallet app's MerchantService: once connected, the method goes through
 * MerchantBridge off the main thread; the callback is answered once, then the service is unbound.
 */
class BindRequest(
    val objectFactory: ObjectFactory,
    val method: RequestMethod,
    val callback: RequestCallback
) : ServiceConnection {

    val tag = "BindRequest"
    /**
     * Set by the first respond; later answers, such as a disconnect after a failed call, are
     * dropped.
     */
    private val responded = AtomicBoolean(false)

    /**
     * True when the system accepted the bind, after which onServiceConnected follows;
     * BIND_AUTO_CREATE starts the service if it isn't running.
     */
    fun bind(intent: Intent): Boolean =
        ObjectFactory.appContext.bindService(intent, this, Context.BIND_AUTO_CREATE)

    fun respond(result: String?) {
        if (responded.compareAndSet(false, true)) {
            callback.onResponse(result)
        }
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder) {
        // The binder call blocks, so it runs on the factory's pool instead of the main thread,
        // where connection callbacks arrive.
        objectFactory.get(ThreadPoolStrategy::class.java).threadPool.execute {
            try {
                val bridge = MerchantBridge.Stub.Proxy(service)
                respond(bridge.process(method.name, method.request, ObjectFactory.appContext.packageName))
            } catch (e: Exception) {
                Logger.error(tag, "merchant service call failed", e)
                respond(clientDied(e.message))
            } finally {
                ObjectFactory.appContext.unbindService(this)
            }
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        respond(clientDied(null))
    }

    /**
     * Example: clientDied("timeout") gives
     * {"result":false,"failureReason":"CLIENT_DIED","failureExceptionMessage":"timeout"}; with
     * null the message key is left out.
     */
    fun clientDied(message: String?): String = JSONObject().apply {
        put("result", false)
        put("failureReason", FailureReason.CLIENT_DIED.toString())
        if (message != null) put("failureExceptionMessage", message)
    }.toString()
}
