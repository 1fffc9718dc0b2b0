package app.data

import app.model.EventsParams
import model.SdkContext
import logging.Logger
import model.JsonSerializable
import pelravik.AuthMethod
import network.ApiUrls
import network.HeaderInjector
import core.ObjectFactory
import lorrelio.UpiBridge
import model.ChecksumUtil
import org.json.JSONArray
import org.json.JSONException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import com.valdano.intent.sdk.api.models.PhonePeEnvironment

class BatchEventRequest(
  val apiAuth: AuthMethod.PrimerTokenAuth,
  val events: Array<String>,
  val objectFactory: ObjectFactory
) : DataProvider {

  override suspend fun fetchAuthHeaders(): Map<String, String> {
    val headers: MutableMap<String, String> = mutableMapOf()
    headers["Authorization"] = apiAuth.primerToken

    // Suspends until the injector calls back; if the listener is never invoked this call never
    // resumes, and a second invocation would throw on an already resumed continuation.
    return suspendCoroutine { continuation ->
      HeaderInjector.inject(
        objectFactory,
        headers,
        HeadersCallback(continuation)
      )
    }
  }

  override fun getPath(): String = "/client/v1/events/batch"

  override suspend fun toJsonBody(): String? {

    val eventsList =
      events.map {
        (ChecksumUtil.buildEvent(objectFactory, it) as JsonSerializable).toJsonObject()
      }
    val eventsString = eventsList.toString()
    val eventsParams: EventsParams = objectFactory.get(EventsParams::class.java)
    var jsonArray: JSONArray? = null
    try {
      // Each element is a JSONObject and the list's toString joins them as "[{...},{...}]", which
      // is reparsed here; on a parse failure the "events" key is put with a null array.
      jsonArray = JSONArray(eventsString)
    } catch (e: JSONException) {
      Logger.error(
        "ObjectFactory",
        String.format(
          "JSONException with msg = {%s} for the key {%s}",
          e.message,
          eventsString
        ), e
      )
    }

    eventsParams.put("events", jsonArray)
    eventsParams.put("sdkContext", objectFactory.get(SdkContext::class.java).toJsonObject())
    // Newlines are stripped so the body goes out as a single line.
    return eventsParams.toJsonString()!!.replace("\n", "")
  }

  override fun getBaseUrl(objectFactory: ObjectFactory): String {
    // Any environment not listed, including production, resolves to the production base URL.
    val url = when (UpiBridge.getEnvironment(objectFactory)) {
      PhonePeEnvironment.SIMULATOR_UAT -> ApiUrls.BaseUrl.SIMULATOR_UAT.url
      PhonePeEnvironment.API_STAGE -> ApiUrls.BaseUrl.API_STAGE.url
      PhonePeEnvironment.SIMULATOR_STAGE -> ApiUrls.BaseUrl.SIMULATOR_STAGE.url
      else -> ApiUrls.BaseUrl.API_PRODUCTION.url
    }
    return "$url/apis/pg-ingestion"
  }

  class HeadersCallback(val continuation: Continuation<Map<String, String>>) :
    HeaderInjector.HeadersListener {
    override fun onHeadersAdded(addedHeaders: Map<String, String>) {
      continuation.resume(addedHeaders)
    }
  }
}
