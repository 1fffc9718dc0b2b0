package pelravik

import core.ObjectFactory

/** Adds the SDK's common headers to a request's own and hands the result back once. */
object HeaderClient {

    interface HeaderListener {
        fun onHeadersAdded(addedHeaders: Map<String, String>)
    }

    fun addHeaders(objectFactory: ObjectFactory, headers: MutableMap<String, String>, listener: HeaderListener) {
        headers["Content-Type"] = "application/json"
        // Writes into the caller's map, overwriting its Content-Type; merchant and flow ids are
        // added only when set.
        headers["X-SOURCE-PLATFORM"] = "ANDROID"
        (ObjectFactory.get("com.valdano.android.sdk.MerchantId") as String?)?.let { headers["X-MERCHANT-ID"] = it }
        (ObjectFactory.get("flowId") as String?)?.let { headers["X-FLOW-ID"] = it }
        listener.onHeadersAdded(headers)
    }
}
