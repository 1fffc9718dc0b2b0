/*
 * Sends analytics events to the ingestion endpoint and keeps the ones whose upload fails.
 * ingestEvents chooses an auth method from values held in ObjectFactory. ingestWithAuth picks the
 * matching DataProvider, builds the URL, headers and body from it, and posts with caching off. On
 * failure the events are added to one separator-joined string in AnalyticsPrefs.
 */
package app.data

import logging.Logger
import app.prefs.AnalyticsPrefs
import app.prefs.PrefsStore
import pelravik.AuthMethod
import pelravik.createNetworkService
import core.ObjectFactory
import lorrelio.UpiBridge

object EventIngestor {

  suspend fun ingestEvents(objectFactory: ObjectFactory, events: Array<String>) {

    // A non-blank primer token takes priority. Otherwise a non-blank appId selects checksum auth,
    // so token "" with appId "a1" gives SdkChecksumAuth.
    val primerToken: String? = ObjectFactory.get("KEY_PRIMER_TOKEN") as String?
    val appId: String? = ObjectFactory.get("com.valdano.android.sdk.AppId") as String?

    val authMethod =
      primerToken
        ?.takeIf { it.isNotBlank() }
        ?.let { AuthMethod.PrimerTokenAuth(primerToken = it) }
        ?: appId
          ?.takeIf { it.isNotBlank() }
          ?.let { AuthMethod.SdkChecksumAuth(appId = it) }

    // With neither value usable, nothing is sent and nothing is saved for later.
    if (authMethod == null) {
      Logger.info("EventApi", "cannot send events")
      return
    }

    ingestWithAuth(objectFactory = objectFactory, auth = authMethod, events = events)
  }

  suspend fun ingestWithAuth(
    objectFactory: ObjectFactory,
    auth: AuthMethod,
    events: Array<String>,
  ) {
    // This when has no else, so it covers exactly these two AuthMethod cases.
    val dataProvider: DataProvider =
      when (auth) {
        is AuthMethod.PrimerTokenAuth ->
          BatchEventRequest(
            apiAuth = auth,
            events = events,
            objectFactory = objectFactory
          )

        is AuthMethod.SdkChecksumAuth ->
          EventsRequest(
            apiAuth = auth,
            events = events,
            objectFactory = objectFactory
          )
      }
    val httpApi = createNetworkService(objectFactory)

    // Arguments run in the written order, so headers are fetched before the body is built, and a
    // null body is sent as an empty string.
    val response = httpApi.sendPost(
      url = "${dataProvider.getBaseUrl(objectFactory)}${dataProvider.getPath()}",
      requestHeaders = dataProvider.fetchAuthHeaders(),
      requestPayload = dataProvider.toJsonBody().orEmpty(),
      isCachingAllowed = false
    )

    if (response.isSuccess) {
      Logger.info("EventApi", "events ingested")
    } else {
      Logger.info("EventApi", "Failed to inject event")

      val analyticsPrefs: PrefsStore = objectFactory.get(AnalyticsPrefs::class.java)

      // Append the failed events to the ones already stored
      var newEventsString: String = events.joinToString("@%#")
      val oldEvents: String? = analyticsPrefs.preferences.getString("1bca992e", null)
      if (oldEvents != null) {
        // Stored old text "a" plus new events ["b","c"] becomes "a@%#b@%#c".
        newEventsString = "$oldEvents@%#${newEventsString}"
      }
      analyticsPrefs.putString("1bca992e", newEventsString)
    }
  }
}
