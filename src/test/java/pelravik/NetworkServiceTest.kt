/*
 * Robolectric tests that run both network service types against a local MockWebServer. The helper
 * services returns the type that createNetworkService picks for this build type, then the other
 * type taken from the same factory, so every loop covers both. The tests check status, body and
 * success for GET and POST, the -1 result when no connection can be made, the refusal of calls on
 * the main thread, the listener callbacks of sendAsync, the OkHttp request rewriting and cache
 * header, and HeaderClient's header merge. Queued responses are served in request order, and each
 * test's server is started before it and shut down after it.
 */
package pelravik

import android.util.Base64
import com.valdano.intent.sdk.BuildConfig
import com.valdano.intent.sdk.api.PhonePeKt
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import host.AndroidHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import lorrelio.UpiBridge
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetworkServiceTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own server.
     */
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        PhonePeKt.init(RuntimeEnvironment.getApplication(), "MID1", PhonePeEnvironment.SANDBOX, false, null)
    }

    @After
    fun tearDown() = server.shutdown()

    /** This build type's service as the SDK gets it (release: HttpUrlConnectionNetworkService), and the other one through the same factory. */
    private fun services(): List<NetworkService> {
        val factory = UpiBridge.getObjectFactory()
        // In a release build the expected order is HttpUrlConnection then OkHttp; in any other
        // build, debug for example, the list is reversed and OkHttp comes first.
        val types = listOf(HttpUrlConnectionNetworkService::class.java, OkHttpNetworkService::class.java)
            .let { if (BuildConfig.BUILD_TYPE.equals("release", true)) it else it.reversed() }
        // This asserts that the factory's own choice is the expected first type, before the second
        // type is fetched directly by class.
        assertTrue(types[0].isInstance(createNetworkService(factory)))
        return listOf(createNetworkService(factory), factory.get(types[1]) as NetworkService)
    }

    private fun url() = server.url("/api").toString()

    @Test
    fun sendAndSendPostReturnStatusBodyAndSuccess() {
        for (service in services()) {
            server.enqueue(MockResponse().setBody("""{"ok":true}"""))
            server.enqueue(MockResponse().setResponseCode(500).setBody("broken"))
            // Dispatchers.IO keeps the call off the main thread, which the services refuse, as
            // mainThreadCallsAreRefused shows. The null-valued header X-B arrives at the server as
            // an empty string, which the check on X-B below confirms.
            val get = runBlocking(Dispatchers.IO) { service.send(url(), mapOf("X-A" to "1", "X-B" to null), null, false) }
            val post = runBlocking(Dispatchers.IO) { service.sendPost(url(), mapOf("X-A" to "2"), """{"n":1}""", false) }

            // The two responses are matched by value, so code, body and the success flag must all
            // agree; a 500 status gives isSuccess false.
            assertEquals(NetworkResponseV2(200, """{"ok":true}""", true), get)
            assertEquals(NetworkResponseV2(500, "broken", false), post)
            // takeRequest returns requests in the order they arrived, so the first one is the GET.
            val first = server.takeRequest()
            assertEquals("GET" to "1", first.method to first.getHeader("X-A"))
            assertEquals("", first.getHeader("X-B"))
            val second = server.takeRequest()
            assertEquals("POST", second.method)
            assertEquals(1, JSONObject(second.body.readUtf8()).getInt("n"))
        }
    }

    @Test
    fun refusedConnectionIsAFailedResponse() {
        val services = services()
        // The services are built before the shutdown, so only the connection fails. It must come
        // back as code -1 with isSuccess false rather than as a thrown exception.
        server.shutdown()
        for (service in services) {
            val response = runBlocking(Dispatchers.IO) { service.send(url(), emptyMap(), null, false) }
            assertEquals(-1 to false, response.responseCode to response.isSuccess)
        }
    }

    @Test
    fun mainThreadCallsAreRefused() {
        for (service in services()) {
            // A runBlocking call with no dispatcher runs on the test thread, which Robolectric
            // treats as the main thread, so each service must throw this exact message.
            val error = runCatching { runBlocking { service.send(url(), emptyMap(), null, false) } }.exceptionOrNull()
            assertEquals("don't make network call on main thread", error?.message)
        }
    }

    @Test
    fun sendAsyncReportsToTheListener() {
        for (service in services()) {
            server.enqueue(MockResponse().setBody("paid"))
            server.enqueue(MockResponse().setResponseCode(404).setBody("missing"))
            val seen = mutableListOf<String>()
            val listener = object : ResponseListener {
                override fun onSuccess(response: String?) { seen.add("ok:$response") }
                override fun onError(response: String?, errorCode: Int) { seen.add("error:$response:$errorCode") }
            }
            // Each sendAsync returns before its answer arrives, so the test waits for the listener
            // before sending the next one. This keeps the answers in the same order as the queued
            // responses.
            service.sendAsync(url(), mapOf("X-A" to null), "{}", listener)
            AndroidHost.waitUntil { seen.size == 1 }
            service.sendAsync(url(), emptyMap(), "{}", listener)
            AndroidHost.waitUntil { seen.size == 2 }
            // Nothing listens on port 1, so the listener gets an error with code -1; the error
            // text itself is not checked.
            service.sendAsync("http://127.0.0.1:1/none", emptyMap(), "{}", listener)
            AndroidHost.waitUntil { seen.size == 3 }
            assertEquals(listOf("ok:paid", "error:missing:404"), seen.take(2))
            assertTrue(seen[2], seen[2].startsWith("error:") && seen[2].endsWith(":-1"))
            // The request is a POST even though sendAsync names no method. The second takeRequest
            // only drains the queue, so the next service's checks start empty.
            assertEquals("POST", server.takeRequest().method)
            server.takeRequest()
        }
    }

    @Test
    fun okHttpSendsTheDecodedRequestAndNoCache() {
        val service = UpiBridge.getObjectFactory().get(OkHttpNetworkService::class.java)
        // The body carries the JSON in a Base64 "request" field; the service is expected to send
        // it decoded under xSPNVdecodedRequest.
        val payload = JSONObject().put("request", Base64.encodeToString("""{"amount":5}""".toByteArray(), Base64.NO_WRAP))
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        runBlocking(Dispatchers.IO) {
            // With false as the last argument the request carries Cache-Control no-cache; with
            // true it carries no Cache-Control header, as the two checks below show.
            service.sendPost(url(), emptyMap(), payload.toString(), false)
            service.sendPost(url(), emptyMap(), payload.toString(), true)
        }
        val sent = server.takeRequest()
        assertEquals(5, JSONObject(sent.body.readUtf8()).getJSONObject("xSPNVdecodedRequest").getInt("amount"))
        assertEquals("no-cache", sent.getHeader("Cache-Control"))
        assertNull(server.takeRequest().getHeader("Cache-Control"))
    }

    @Test
    fun headerClientAddsTheCommonHeadersOnce() {
        val calls = mutableListOf<Map<String, String>>()
        // The listener must be called exactly once, before addHeaders returns. The caller's
        // Authorization value must be kept, X-MERCHANT-ID must come from the MID1 given to init,
        // and a non-empty X-FLOW-ID must be added.
        HeaderClient.addHeaders(UpiBridge.getObjectFactory(), mutableMapOf("Authorization" to "t"), object : HeaderClient.HeaderListener {
            override fun onHeadersAdded(addedHeaders: Map<String, String>) { calls.add(addedHeaders) }
        })
        assertEquals(1, calls.size)
        assertEquals("t" to "MID1", calls[0]["Authorization"] to calls[0]["X-MERCHANT-ID"])
        assertFalse(calls[0]["X-FLOW-ID"].isNullOrEmpty())
    }
}
