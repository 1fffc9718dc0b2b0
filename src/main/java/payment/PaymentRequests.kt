package payment

import factory.ObjectFactory
import lorrelio.UpiBridge
import app.sdk.SdkAction
import sdk.SdkDispatcher

interface PaymentRequests<T> {
    fun sendPaymentRequest(
        objectFactory: ObjectFactory,
        orderId: String,
        packageName: String?,
        paymentModeType: String,
        merchantRequest: String,
        sdkApiName: SdkAction
    ) {
        objectFactory.addParam("merchantOrderId", orderId)
        UpiBridge.setFlowId(objectFactory, orderId)
        val sdkActionArgs = mapOf(
            "merchantRequest" to merchantRequest,
            "packageName" to (packageName ?: ""),
            "paymentModeType" to paymentModeType
        )
        SdkDispatcher.dispatch(sdkApiName, sdkActionArgs)

    }
}
