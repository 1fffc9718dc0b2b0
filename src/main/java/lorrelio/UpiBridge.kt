/*
 * Holds the SDK's ObjectFactory and connects the host app to a UPI app's merchant service.
 * getObjectFactory throws PhonePeInitException until a factory is set directly or through
 * clearAndInitFactory. collectDebugEvent and syncSdkConfig go through it, so they only do work
 * once a factory is set. bindMerchantService records a start event, checks the target app's
 * signing certificate, then tries to bind its service, answering through the BindRequest when the
 * check or binding fails. The remaining helpers query the package manager for apps handling UPI
 * intents and read or write shared ObjectFactory properties such as the environment and flow id.
 */
package lorrelio

import adjic.BindRequest
import adjic.FailureReason
import adjic.RequestMethod
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.util.Base64
import com.valdano.intent.sdk.api.PhonePeInitException
import com.valdano.intent.sdk.api.RequestCallback
import com.valdano.intent.sdk.api.UPIApplicationInfo
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import app.payment.sdk.SdkConfigSync
import logging.Logger
import org.json.JSONObject
import app.sdk.PackageResolver
import app.sdk.ThreadPoolStrategy
import core.ObjectFactory
import java.security.MessageDigest

object UpiBridge {

    @JvmField
    var factory: ObjectFactory? = null

    /**
     * Callers that need the factory go through this, so an unset factory surfaces as
     * PhonePeInitException rather than a null.
     */
    @Throws(PhonePeInitException::class)
    fun getObjectFactory(): ObjectFactory {
        return factory ?: throw PhonePeInitException()

    }

    /** Clears the SDK's properties and installs the new factory. */
    fun clearAndInitFactory(objectFactory: ObjectFactory) {
        // ObjectFactory.properties is static, so it is emptied before the swap rather than carried
        // into use with the new factory.
        ObjectFactory.properties.clear()
        factory = objectFactory
    }

    /**
     * Builds an event named eventName, copies each param into it (a null map adds none), and saves
     * it. Any failure, including an unset factory, is only logged, so reporting never interrupts
     * the caller.
     */
    private inline fun collectDebugEvent(eventName: String, params: Map<String, Any?>?) {
        try {
            val eventBatchingManager = getObjectFactory().get(EventBatchingManager::class.java)
            val event = eventBatchingManager.createEvent(eventName)
            if (params != null) {
                for ((key, value) in params) {
                    event.put(key, value)
                }
            }
            eventBatchingManager.saveEvent(event)
        } catch (exception: Exception) {
            Logger.w("EventDebug", "error in send event", exception)
        }
    }

    @JvmStatic
    fun bindMerchantService(
        objectFactory: ObjectFactory?,
        method: RequestMethod,
        callback: RequestCallback
    ) {
        // collectDebugEvent reads the UpiBridge field, not this parameter, so the SDK_EXCEPTION
        // event is saved only if a factory was installed earlier; either way the callback gets
        // null at once.
        if (objectFactory == null) {
            val params: Map<String, Any?> = mapOf("sdkExceptionType" to "NULL_OBJECT_FACTORY")
            collectDebugEvent(eventName = "SDK_EXCEPTION", params = params)
            callback.onResponse(null)
            return
        }

        val params: Map<String, Any?> = mapOf("request" to method.request)
        collectDebugEvent(eventName = "APP_COMM_STARTED", params = params)

        val request = BindRequest(objectFactory, method, callback)
        // A target whose certificate hash does not match is never bound; the caller receives
        // {"result":false,"failureReason":"MERCHANT_NOT_SIGNED"} through the request.
        if (!isSignatureValid(request.objectFactory)) {
            val response = JSONObject()
            response.put("result", false)
            response.put("failureReason", FailureReason.MERCHANT_NOT_SIGNED.toString())
            request.respond(response.toString())
            return
        }

        // The component is set explicitly, so binding targets only the MerchantService class
        // inside the package PackageResolver resolves.
        val intent = Intent().apply {
            action = "com.valdano.app.remote.service.MERCHANTSERVICE"
            component = PackageResolver.getPhonePePackageName(request.objectFactory).run {
                ComponentName(
                    this,
                    "com.valdano.app.external.sdksupport.MerchantService"
                )
            }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // retry binding; every failed attempt reports its error to the caller
        repeat(21) {
            // At most 21 attempts run. A bind() that returns false is retried without any
            // response, while a thrown exception sends a CLIENT_DIED response and the loop
            // continues.
            try {
                if (request.bind(intent)) {
                    Logger.debug(request.tag, "binded, $it, ${Thread.currentThread().name}")
                    // This return leaves bindMerchantService itself, skipping the remaining
                    // attempts and the final clientDied response.
                    return
                }
            } catch (exception: Exception) {
                val exceptionMessage = exception.message
                val response = JSONObject()
                response.put("result", false)
                response.put("failureReason", FailureReason.CLIENT_DIED.toString())
                // The message key is added only when the exception has one, e.g.
                // {"result":false,"failureReason":"CLIENT_DIED","failureExceptionMessage":"..."}.
                if (exceptionMessage != null) {
                    response.put("failureExceptionMessage", exceptionMessage)
                }
                request.respond(response.toString())
                Logger.error(
                    request.tag,
                    "not able to bind. communication is not possible",
                    exception
                )
            }
        }
        // no attempt bound, so the caller still gets an answer
        request.respond(request.clientDied(null))
    }

    @JvmStatic
    internal fun getEnvironment(objectFactory: ObjectFactory): PhonePeEnvironment {
        // A missing or null property, or a value of another type, falls back to RELEASE.
        return ObjectFactory.get("merchantSdkEnv") as? PhonePeEnvironment
            ?: PhonePeEnvironment.RELEASE
    }

    /**
     * EventSizeLimiter calls this before its size check; errors, including an unset factory, are
     * logged here so that check still runs.
     */
    internal suspend fun syncSdkConfig() {
        try {
            Logger.debug("PpeInternal", "syncing config")
            val objectFactory = getObjectFactory()
            Logger.debug("APIHelperV2", "starting sync sdk config api call")
            SdkConfigSync.syncConfig(objectFactory)
        } catch (exception: Exception) {
            Logger.error("PpeInternal", "failure in sync config api", exception)
        }
    }

    fun isUpiAppInstalled(objectFactory: ObjectFactory, appPackage: String): Boolean {
        val intent = Intent()
        intent.data = Uri.parse("upi://pay")
        intent.setPackage(appPackage)
        val list = PackageResolver.queryIntentActivities(objectFactory, intent)
        return !(list == null || list.isEmpty())
    }

    /**
     * Only SANDBOX and STAGE_SIMULATOR count as test; RELEASE, which getEnvironment returns when
     * merchantSdkEnv is unset, does not.
     */
    internal fun isTestEnvironment(objectFactory: ObjectFactory): Boolean {
        val env = getEnvironment(objectFactory)
        return env == PhonePeEnvironment.SANDBOX || env == PhonePeEnvironment.STAGE_SIMULATOR
    }

    internal fun setFlowId(objectFactory: ObjectFactory, flowId: String) {
        // Removes every character outside ASCII letters and digits, then keeps at most 64, e.g.
        // "ab-12_cd" becomes "ab12cd".
        val sanitizedFlowId = flowId.replace(Regex("[^A-Za-z0-9]"), "").take(64)
        ObjectFactory.put("flowId", sanitizedFlowId)
    }

    // compares the SHA-1 of the PhonePe app's first signing certificate with the known values
    internal fun isSignatureValid(objectFactory: ObjectFactory): Boolean {
        // Any failure, such as the package not being installed, a null appContext or an empty
        // signer array, returns false, so an unreadable certificate counts as unsigned.
        try {
            val phonePePackage = PackageResolver.getPhonePePackageName(objectFactory)
            // API 28 and above read signingInfo.apkContentsSigners, older versions the signatures
            // array; both use index 0 only.
            val signature: Signature = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pkgInfo = ObjectFactory.appContext!!.packageManager.getPackageInfo(
                    phonePePackage,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
                pkgInfo.signingInfo.apkContentsSigners[0]
            } else {
                @Suppress("DEPRECATION")
                val pkgInfo = ObjectFactory.appContext!!.packageManager.getPackageInfo(
                    phonePePackage,
                    PackageManager.GET_SIGNATURES
                )
                @Suppress("DEPRECATION")
                pkgInfo.signatures[0]
            }
            val md = MessageDigest.getInstance("SHA-1")
            md.update(signature.toByteArray())
            // The 20-byte SHA-1 digest of the certificate bytes is Base64-encoded without line
            // breaks and compared as text against the two accepted values.
            val signatureHash = Base64.encodeToString(md.digest(), Base64.NO_WRAP)

            objectFactory.get(ThreadPoolStrategy::class.java)
            return signatureHash == "0aYrwn6Wrr67g9zdoDq/ImCVAys=" ||
                signatureHash == "TlC27Rq6uUWXaL/A2RDdGlMWuX8="
        } catch (exception: Exception) {
            return false
        }
    }

    /**
     * Adds one entry per activity handling the UPI URI from ThreadPoolStrategy.UpiConstants, so a
     * package with several matching activities appears more than once. Each entry carries the app
     * label and icon. A null appContext or query result yields an empty list.
     */
    internal fun getUpiApplications(objectFactory: ObjectFactory): ArrayList<UPIApplicationInfo> {
        val intent = Intent()
        intent.data = ThreadPoolStrategy.UpiConstants.upiUri
        val queryIntentActivities = PackageResolver.queryIntentActivities(objectFactory, intent)
        val arrayList = ArrayList<UPIApplicationInfo>()
        ObjectFactory.appContext?.packageManager?.run {
            queryIntentActivities?.forEach { upiApp ->
                val activityInfo = upiApp.activityInfo
                val packageName = activityInfo.packageName
                val appName =
                    getApplicationLabel(activityInfo.applicationInfo).toString()
                val upiApplicationInfo = UPIApplicationInfo(
                    packageName,
                    appName,
                    PackageResolver.getAppIcon(objectFactory, packageName)
                )
                arrayList.add(upiApplicationInfo)
            }
        }
        return arrayList
    }
}
