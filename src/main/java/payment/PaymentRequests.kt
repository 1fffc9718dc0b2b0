/*
 * Stores the merchant order id in ObjectFactory's shared store and sets it as the flow id. It then
 * dispatches the given SdkAction with the request arguments through SdkCore.
 */
package payment

import core.ObjectFactory
import lorrelio.UpiBridge
import app.sdk.SdkAction
import app.sdk.SdkCore

interface PaymentRequests<T> {
    fun sendPaymentRequest(
        objectFactory: ObjectFactory,
        orderId: String,
        packageName: String?,
        paymentModeType: String,
        merchantRequest: String,
        sdkApiName: SdkAction
    ) {
        ObjectFactory.put("merchantOrderId", orderId)
        UpiBridge.setFlowId(objectFactory, orderId)
        val sdkActionArgs = mapOf(
            "merchantRequest" to merchantRequest,
            "packageName" to (packageName ?: ""),
            "paymentModeType" to paymentModeType
        )
        SdkCore.dispatch(sdkApiName, sdkActionArgs)

    }
}
