/*
 * Sets up the payment SDK and starts payment flows, each ending in a B2bPgActivity launched for a
 * result. init must run first: it registers a fresh ObjectFactory with UpiBridge and stores the
 * merchant id, environment and app id. Each start method reads that factory back from UpiBridge
 * and stores the request token. It then starts a background event sync and records the request
 * through a request holder. Finally it packs an internal request and the factory into the launch
 * intent. Both startTransaction overloads follow the same steps; startCheckoutPage wraps its
 * arguments and delegates to the first.
 */
package com.valdano.intent.sdk.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.payment.request.PrimitiveTransactionRequestHolder
import app.payment.request.TransactionRequestHolder
import com.valdano.intent.sdk.BuildConfig
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PayPagePaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PpeIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.primitive.TransactionRequest as PrimitiveTransactionRequest
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import lorrelio.EventSizeLimiter
import lorrelio.EventSyncAction
import core.ObjectFactory
import lorrelio.UpiBridge
import app.flow.B2bPgV2RequestInternal
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger
import app.webconsole.AndroidLogger
import app.webconsole.ToggleWebConsoleLogger
import org.json.JSONObject
import app.sdk.SdkAction
import app.sdkinit.SdkInitializer

object PhonePeKt {

    /**
     * Holds the simple class name of this object and serves as the log tag in the start methods.
     */
    @JvmField
    val TAG = javaClass.simpleName

    /**
     * Returns true once setup completes. Only PhonePeInitException is caught and turned into
     * false; any other exception reaches the caller. JvmOverloads lets Java callers omit the
     * trailing defaulted parameters.
     */
    @MerchantAPI
    @JvmStatic
    @JvmOverloads
    fun init(
        context: Context,
        merchantId: String,
        phonePeEnvironment: PhonePeEnvironment = PhonePeEnvironment.RELEASE,
        enableLogging: Boolean = false,
        appId: String? = null
    ): Boolean {
        try {
            // Non-release builds always log through AndroidLogger, whatever enableLogging says.
            // Release builds hand the flag to ToggleWebConsoleLogger.
            val logger = if (BuildConfig.BUILD_TYPE != "release") AndroidLogger else ToggleWebConsoleLogger(enableLogging)
            Logger.logger = logger
            Logger.info(SdkInitializer.TAG, "initializing SDK with mid = $merchantId, env = $phonePeEnvironment")

            val objectFactory = ObjectFactory(context)
            UpiBridge.clearAndInitFactory(objectFactory)
            // Every init call generates a new "FLOW"-prefixed random id, so calling init again
            // starts a new flow.
            UpiBridge.setFlowId(objectFactory, "FLOW" + UUID.randomUUID())
            ObjectFactory.put("com.valdano.android.sdk.MerchantId", merchantId)
            ObjectFactory.put("merchantSdkEnv", phonePeEnvironment)
            ObjectFactory.put("com.valdano.android.sdk.AppId", appId)
            // Logs an empty id when the "flowId" entry is missing or null.
            Logger.info(SdkInitializer.TAG, "SDK initialized, flow id = ${ObjectFactory.get("flowId") as String? ?: ""}")
            SdkInitializer.initialize(objectFactory)
            // Runs fire-and-forget on the IO dispatcher, so init returns before the check
            // finishes, and the unkept scope is never cancelled.
            CoroutineScope(Dispatchers.IO).launch {
                EventSizeLimiter.check()
            }

            // Sync at init happens only for a non-null, non-empty appId; a null appId or "" skips
            // it.
            val allowedToSync = !appId.isNullOrEmpty()
            if(allowedToSync){
                CoroutineScope(Dispatchers.IO).launch(){
                    EventSyncAction.sync()
                }
            }else{
                Logger.info(SdkInitializer.TAG,"not syncing events in init")
            }
            return true
        } catch (ex: PhonePeInitException) {
            Logger.w(SdkInitializer.TAG, "unable to init sdk : ${ex.message}")
            return false
        }
    }

    /**
     * Unlike init, this overload syncs events unconditionally. The target app is resolved the same
     * way for recording the request and for the intent extras.
     */
    @MerchantAPI
    @JvmStatic
    @Throws(PhonePeInitException::class)
    fun startTransaction(activity: Activity, request: TransactionRequest, requestCode: Int) {
        Logger.info(TAG, "starting transaction with request = $request")
        // apply returns the factory fetched from UpiBridge, so objectFactory is that factory after
        // the token has been put under KEY_PRIMER_TOKEN.
        val objectFactory = UpiBridge.getObjectFactory().apply {
            ObjectFactory.put("KEY_PRIMER_TOKEN", request.token)
        }
        CoroutineScope(Dispatchers.IO).launch {
            EventSyncAction.sync()
        }

        // Records the order, the target app, the mode type name and the request's string form
        // under action PG_PAY_V2 before any UI starts.
        val b2bPgV2Impl = TransactionRequestHolder()
        // The target app is passed for UPI and PPE intent payment modes; for other modes it is null.
        b2bPgV2Impl.sendPaymentRequest(
            objectFactory,
            request.orderId,
            (request.paymentMode as? UpiIntentPaymentMode)?.targetApp ?: (request.paymentMode as? PpeIntentPaymentMode)?.targetApp,
            request.paymentMode.type.name,
            request.toString(),
            SdkAction.PG_PAY_V2
        )

        Logger.info("B2bPgV2Impl", "preparing intent")
        // The payment mode travels as the text of its jsonRepresentation, with its type enum name
        // alongside.
        B2bPgV2RequestInternal(
                request.token,
                request.paymentMode.jsonRepresentation.toString(),
                request.paymentMode.type.name,
                request.headers
        ).also { req ->
            val targetApp = (request.paymentMode as? UpiIntentPaymentMode)?.targetApp ?: (request.paymentMode as? PpeIntentPaymentMode)?.targetApp
            // Carries the factory, the request, the target app and the "V2" flow marker as extras.
            // For modes other than UPI or PPE intent, the target app is null.
            val bundle = Bundle().apply {
                putParcelable("data_factory", objectFactory)
                putParcelable("request", req)
                putString("openIntentWithApp", targetApp)
                putString("KEY_B2B_PG_FLOW", "V2")
            }
            val intent = Intent(activity, B2bPgActivity::class.java).apply {
                putExtras(bundle)
                // With CLEAR_TOP plus SINGLE_TOP, an existing B2bPgActivity in the task is reused
                // through onNewIntent and the activities above it are finished.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            Logger.info(TAG, "starting activity with $requestCode request code")
            // The outcome arrives in the caller activity's onActivityResult with this requestCode.
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Handles a request given as raw JSON text: the payment mode and its type are parsed out of
     * requestJSON, and the target app comes straight from targetAppPackageName.
     */
    @MerchantAPI
    @JvmStatic
    @Throws(PhonePeInitException::class)
    fun startTransaction(activity: Activity, request: PrimitiveTransactionRequest, requestCode: Int) {
        Logger.info(TAG, "starting transaction with order id = ${request.orderId} and targetAppPackageName = ${request.targetAppPackageName}")
        val objectFactory = UpiBridge.getObjectFactory().apply {
            ObjectFactory.put("KEY_PRIMER_TOKEN", request.token)
        }
        CoroutineScope(Dispatchers.IO).launch {
            EventSyncAction.sync()
        }

        val b2bPgV2SimpleImpl = PrimitiveTransactionRequestHolder()

        // A missing "paymentMode" object ends up in the catch block and yields an empty type
        val paymentModeType = try {
            // For {"paymentMode":{"type":"UPI_INTENT"}} this yields "UPI_INTENT". Malformed JSON
            // throws JSONException and also falls back to "".
            JSONObject(request.requestJSON).optJSONObject("paymentMode").optString("type", "")
        } catch (e: Exception) {
            Logger.w("B2bPgV2SimpleImpl", "error while extracting payment mode type from json req : ${e.message}")
            ""
        }

        Logger.info("B2bPgV2SimpleImpl", "extracted paymentModeType = $paymentModeType")

        b2bPgV2SimpleImpl.sendPaymentRequest(
                objectFactory,
                request.orderId,
                request.targetAppPackageName,
                paymentModeType,
                request.toString(),
                SdkAction.PG_PAY_V2_SIMPLE
        )

        Logger.info("B2bPgV2SimpleImpl", "preparing intent")
        val paymentMode = try {
            // For an object value, optString returns that object's JSON text; for
            // {"paymentMode":{"type":"X"}} it yields {"type":"X"}, and it yields "" when the key
            // is absent.
            JSONObject(request.requestJSON).optString("paymentMode", "")
        } catch (e: Exception) {
            Logger.w("B2bPgV2SimpleImpl", "error while extracting payment mode from json req : ${e.message}")
            ""
        }
        // Repeats the earlier extraction on the same requestJSON, so it yields the same value as
        // paymentModeType.
        val requestPaymentModeType = try {
            JSONObject(request.requestJSON).optJSONObject("paymentMode").optString("type", "")
        } catch (e: Exception) {
            Logger.w("B2bPgV2SimpleImpl", "error while extracting payment mode type from json req : ${e.message}")
            ""
        }
        Logger.info("B2bPgV2SimpleImpl", "extracted paymentModeType = $requestPaymentModeType")

        B2bPgV2RequestInternal(
                request.token,
                paymentMode,
                requestPaymentModeType,
                request.headers
        ).also { req ->
            val targetApp = request.targetAppPackageName
            val bundle = Bundle().apply {
                putParcelable("data_factory", objectFactory)
                putParcelable("request", req)
                putString("openIntentWithApp", targetApp)
                putString("KEY_B2B_PG_FLOW", "V2")
            }
            val intent = Intent(activity, B2bPgActivity::class.java).apply {
                putExtras(bundle)
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            Logger.info(TAG, "starting activity with $requestCode request code")
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Note the argument order: TransactionRequest takes orderId before token. The pay-page mode is
     * passed, then everything goes through the first startTransaction overload.
     */
    @MerchantAPI
    @JvmStatic
    @Throws(PhonePeInitException::class)
    fun startCheckoutPage(activity: Activity, token: String, orderId: String, requestCode: Int) {
        startTransaction(activity, TransactionRequest(orderId, token, PayPagePaymentMode), requestCode)
    }
}
