package host

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Does Android's part for the tests and the example: starts what the merchant asked for and hands results back. */
object AndroidHost {

    /** Starts the SDK activity the merchant started for a result, as Android would. */
    fun startSdkActivity(merchant: Activity): ActivityController<B2bPgActivity> =
        Robolectric.buildActivity(B2bPgActivity::class.java, shadowOf(merchant).nextStartedActivityForResult.intent).setup()

    /** Runs the SDK activity until it finishes, then hands its result to the merchant's onActivityResult. */
    fun runToResult(merchant: Activity): B2bPgActivity {
        // Takes and consumes the merchant's started intent, so every call needs a new transaction
        // started first.
        val activity = startSdkActivity(merchant).get()
        waitUntil { activity.isFinishing }
        // A missing result intent is handed over as an empty one, so onActivityResult still gets
        // data.
        shadowOf(merchant).receiveResult(activity.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent ?: Intent())
        return activity
    }

    /** Installs a stand-in UPI app whose activity handles upi://pay. */
    fun installUpiApp(packageName: String) {
        val component = ComponentName(packageName, "$packageName.PayActivity")
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // The activity alone is not enough: resolution finds it only through a filter matching
        // ACTION_VIEW, DEFAULT and the upi scheme.
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("upi")
        })
    }

    /** Runs the main looper until the condition holds; the SDK's network calls run on their own threads. */
    fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        // The deadline throws rather than hanging when the condition never holds; the default is
        // 10 s.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Idling runs work posted to the main thread, and the sleep gives the SDK's background
            // threads time to progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
