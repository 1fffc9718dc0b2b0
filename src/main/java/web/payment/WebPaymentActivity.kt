/*
 * Bridges a web payment page to external apps that handle a VIEW intent. The page calls
 * startWebIntent, which stores the callback and context, launches the intent and reports whether
 * the launch succeeded. When the launched app returns, handleActivityResult turns its result into
 * a response, sends it to the same JavaScript callback, records an event and clears the stored
 * request. Every page callback goes through invokeWebCallback, which escapes the arguments and
 * posts an EvaluateJS command to the shared PaymentViewModel. Back presses open a confirmation
 * dialog whose answers post Init or Shutdown to that same view model.
 */
package web.payment

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.condition.CompositeCondition
import lorrelio.EventBatchingManager
import core.ObjectFactory
import lorrelio.UpiBridge
import app.events.BridgeCallback
import logging.Logger
import model.UpiAppResponse
import app.script.Command
import app.sdk.PackageResolver
import app.sdk.ThreadPoolStrategy
import app.viewmodel.PaymentViewModel
import com.valdano.intent.sdk.R
import com.valdano.intent.sdk.bridges.WebBridgeUtils
import com.valdano.intent.sdk.bridges.models.SDKTOWebResponse
import com.valdano.intent.sdk.bridges.models.WebIntentData

/**
 * The bridge and back-press methods are final, so subclasses cannot change how callbacks reach the
 * page.
 */
abstract class WebPaymentActivity : AppCompatActivity(), BridgeCallback {
    /**
     * Set from the launching intent in onCreate, so a bridge call made before onCreate throws
     * because the property is still uninitialized.
     */
    lateinit var objectFactory: ObjectFactory
    lateinit var webViewModel: PaymentViewModel
    /**
     * Holds the callback and context of the one pending launch. A second startWebIntent before a
     * result arrives overwrites it, so only the latest request receives the result.
     */
    var webIntentData: WebIntentData? = null
    /**
     * Registered while the activity is being constructed, as AndroidX requires registration before
     * the activity starts. Every launched app's result goes to handleActivityResult.
     */
    val activityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> handleActivityResult(result) }

    private fun handleActivityResult(result: ActivityResult) {
        if (webIntentData != null) {
            val response = UpiAppResponse.fromIntent(result.data)
            val failedEvent = objectFactory.baseEvent("FAILED")
            // If the returned intent yields no response, the cancel payload falls back to the JSON
            // of a generic FAILED event.
            val json = response?.toString() ?: failedEvent.toJsonString()
            // Only RESULT_CANCELED counts as a cancellation. Any other result code, custom ones
            // included, is sent as RESULT_OK with the response text.
            val callbackResponse = if (result.resultCode == Activity.RESULT_CANCELED) {
                WebBridgeUtils.createSDKToWebResponse(SDKTOWebResponse.RESULT_CANCELLED, json)
            } else {
                WebBridgeUtils.createSDKToWebResponse(SDKTOWebResponse.RESULT_OK, response?.toString())
            }

            // The callback and context come from the stored request, so the result reaches the
            // same script function that started the launch.
            invokeWebCallback(webIntentData?.callback, null, null, webIntentData?.context, callbackResponse)
            val data = mapOf(
                "request" to (callbackResponse ?: ""),
                "context" to (webIntentData?.context ?: ""),
                "callback" to (webIntentData?.callback ?: ""),
            )
            // A failure while recording the event is caught and logged, so the stored request
            // below is still cleared.
            try {
                val manager = UpiBridge.getObjectFactory().get(EventBatchingManager::class.java)
                val builder = manager.createEvent("CALLBACK_RETURNED_TO_WEB_FROM_ACTIVITY_RESULT")
                data.forEach { (k, v) -> builder.put(k, v) }
                manager.saveEvent(builder)
            } catch (e: Exception) {
                Logger.error("EventDebug", "error in send event", e)
            }
            // After this, a result that arrives without a new startWebIntent falls into the
            // WEB_INTENT_DATA_EMPTY branch.
            webIntentData = null
        } else {
            // Reached when a result arrives with no pending request. One case is when the activity
            // was recreated, because the field lives only in memory.
            try {
                val manager = UpiBridge.getObjectFactory().get(EventBatchingManager::class.java)
                val builder = manager.createEvent("WEB_INTENT_DATA_EMPTY")
                manager.saveEvent(builder)
            } catch (e: Exception) {
                Logger.error("EventDebug", "error in send event", e)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activty_web_payment)
        // The factory arrives as a Parcelable extra. If the extra is missing or has another type,
        // this cast throws and onCreate fails.
        objectFactory = intent.getParcelableExtra<Parcelable>("data_factory") as ObjectFactory
        webViewModel = ViewModelProvider(this).get(PaymentViewModel::class.java)
        // The static context and the init bundle entry are set before PackageResolver.register
        // receives the factory.
        ObjectFactory.appContext = applicationContext
        objectFactory.get(ObjectFactory.InitializationBundle::class.java).put("ObjectFactory", objectFactory)
        PackageResolver.register(objectFactory)
    }


    val backPressHandler = CompositeCondition()

    /**
     * Replaces the default back behaviour with a confirmation dialog. The activity finishes only
     * when the user confirms.
     */
    final override fun onBackPressed() {
        backPressHandler.isSatisfied()
        val builder: AlertDialog.Builder = AlertDialog.Builder(this).apply {
            // Because the dialog is cancelable, dismissing it without choosing is handled like
            // answering no.
            setOnCancelListener { onBackCancelled(it) }
        }

        builder.setCancelable(true)
                .setMessage(getString(R.string.payment_cancel_confirmation))
                .setPositiveButton(getString(R.string.yes), DialogInterface.OnClickListener { dialog, id ->
                   onBackConfirmed(dialog,id)
                }).setNegativeButton(
                    getString(R.string.no),
                    DialogInterface.OnClickListener { dialog, which ->
                       onBackDenied(dialog,which)
                    }).show()
    }

    /**
     * The event failure is swallowed, so finish always runs after Init has been posted.
     */
    private fun onBackConfirmed(dialog: DialogInterface?,id:Int) {
        Logger.debug("WebPaymentActivity", "BACK_PRESSED: YES")
        webViewModel.results.postValue(Command.Init)
        try {
            val manager = UpiBridge.getObjectFactory().get(EventBatchingManager::class.java)
            val builder = manager.createEvent("WEB_ACTIVITY_BACK_PRESSED")
            manager.saveEvent(builder)
        } catch (e: Exception) {
            Logger.error("EventDebug", "error in send event", e)
        }
        this@WebPaymentActivity.finish()
    }

    private fun onBackDenied(dialog: DialogInterface,_id:Int) {
        Logger.debug("WebPaymentActivity", "BACK_PRESSED: NO")
        webViewModel.results.postValue(Command.Shutdown)
        dialog.dismiss()
    }

    private fun onBackCancelled(it: DialogInterface) {
        webViewModel.results.postValue(Command.Shutdown)
    }

    final override fun onPaymentEvent(name: String?, value: String?, details: String?) {}
    final override fun onPaymentError(name: String?, value: String?, details: String?) {}
    /**
     * Formats a call to the page function named by callback, with four single-quoted string
     * arguments, and posts it as EvaluateJS. Nothing is posted once the activity is finishing. For
     * example, callback "onResult", object "a", object2 "b", context "c1" and command "ok" give
     * javascript:onResult('a'  , 'b' , 'c1' , 'ok').
     */
    final override fun invokeWebCallback(
        callback: String?,
        `object`: String?,
        `object2`: String?,
        context: String?,
        command: String?
    ) {
        objectFactory.get(ThreadPoolStrategy::class.java)
        if (!this.isFinishing) {
            webViewModel.let {
                it.results.postValue(
                    Command.EvaluateJS(
                        String.format(
                            "javascript:%s('%s'  , '%s' , '%s' , '%s')",
                            escapeJsString(callback),
                            escapeJsString(`object`),
                            escapeJsString(`object2`),
                            escapeJsString(context),
                            escapeJsString(command)
                        )
                    )
                )
            }
        }
    }

    private fun escapeJsString(value: String?): String {
        val text = value.toString()
        val out = StringBuilder(text.length)
        for (c in text) {
            if ((c in 'a'..'z') || (c in 'A'..'Z') || (c in '0'..'9') || c in " ,.:_-{}[]") {
                out.append(c)
            } else {
                out.append(String.format("\\u%04x", c.code))
            }
        }
        return out.toString()
    }

    final override fun startWebIntent(
        context: String?,
        intentUrl: String,
        packageName: String?,
        callback: String?
    ) {
        try {
            // Stored before the launch so handleActivityResult can find the callback. It stays set
            // even when resolution fails.
            webIntentData = WebIntentData(context, callback)
            val uri = Uri.parse(intentUrl)
            Logger.debug(
                "WebPaymentActivity",
                String.format("request activity start for result for uri = {%s}.", uri)
            )
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // A null or blank package leaves the intent implicit, so any app that handles the URI
            // may receive it.
            if (!packageName.isNullOrBlank())
                intent.`package` = packageName
            if (!this.isFinishing) {
                Logger.debug(
                    "WebPaymentActivity",
                    String.format("starting activity for intent = {%s}.", intent)
                )
                // A null resolution means no app can handle the intent. The page then gets
                // APP_INTENT_LAUNCH_FAILED in the second argument, and nothing is launched.
                if (intent.resolveActivity(packageManager) != null) {
                    val launchResponse = WebBridgeUtils.createSDKToWebResponse(
                        SDKTOWebResponse.APP_INTENT_LAUNCH_SUCCESS,
                        null
                    )
                    Logger.log("SUCCESS", launchResponse)
                    // Success is reported before the launch. The page first sees
                    // APP_INTENT_LAUNCH_SUCCESS, then later the result through the same callback.
                    invokeWebCallback(
                        callback,
                        null,
                        null,
                        context,
                        launchResponse
                    )
                    activityLauncher.launch(intent)
                } else {
                    val errorMsg = "INTENT_RESOLVE_ACTIVITY_NULL"
                    Logger.log("FAILED", errorMsg)
                    invokeWebCallback(
                        callback,
                        WebBridgeUtils.createSDKToWebResponse(
                            SDKTOWebResponse.APP_INTENT_LAUNCH_FAILED,
                            errorMsg
                        ),
                        null,
                        context,
                        null
                    )
                }
            }
        } catch (exception: Exception) {
            // Any exception thrown in the try block, including from Uri.parse or the launch,
            // reaches the page as GENERIC_EXCEPTION with its message in the second argument.
            val errorMsg = exception.localizedMessage
            Logger.log("FAILED", errorMsg)
            invokeWebCallback(
                callback,
                WebBridgeUtils.createSDKToWebResponse(
                    SDKTOWebResponse.GENERIC_EXCEPTION,
                    errorMsg
                ),
                null,
                context,
                null
            )
        }
    }

}
