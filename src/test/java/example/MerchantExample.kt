/*
 * Shows a merchant's side end to end: init with logging on and an app id, one UPI collect
 * transaction under request code 7, and the result printed from onActivityResult. AndroidHost
 * stands in for Android, starting the SDK activity and delivering its result to the merchant.
 */
package example

import android.app.Activity
import android.content.Intent
import com.valdano.intent.sdk.api.PhonePeKt
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiCollectDetails
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiCollectPaymentMode
import host.AndroidHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.PaymentServerStub

/** A merchant app's part: init, one UPI collect transaction, and what onActivityResult receives. */
@RunWith(RobolectricTestRunner::class)
class MerchantExample {

    class MerchantActivity : Activity() {
        @Deprecated("Activity result API of the platform")
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // Prints the request code, the result as RESULT_OK or RESULT_CANCELED, and the two
            // extras the SDK sets; a null data prints both as null.
            println("onActivityResult: requestCode = $requestCode, resultCode = " +
                (if (resultCode == RESULT_OK) "RESULT_OK" else "RESULT_CANCELED") +
                ", key_txn_result = ${data?.getStringExtra("key_txn_result")}" +
                ", key_error_code = ${data?.getStringExtra("key_error_code")}")
        }
    }

    @Test
    fun payByUpiCollect() {
        val server = PaymentServerStub().start()
        val merchant = Robolectric.buildActivity(MerchantActivity::class.java).setup().get()

        PhonePeKt.init(merchant, "MERCHANT1", PhonePeEnvironment.SANDBOX, true, "APP1")
        PhonePeKt.startTransaction(
            merchant,
            TransactionRequest("ORDER1", "order-token-1", UpiCollectPaymentMode(UpiCollectDetails.VPA("buyer@upi"))),
            7
        )
        AndroidHost.runToResult(merchant)
        // Waits for init's config sync to reach the stub before stopping it.
        AndroidHost.waitUntil { server.requests.any { it.path.orEmpty().endsWith("/config") } }
        server.stop()
    }
}
