package app.data

import core.ObjectFactory

/**
 * An event ingestion request: its auth headers, its JSON body, and the URL it goes to.
 */
interface DataProvider {
    /**
     * Headers and body are suspend calls, so implementations may do I/O; call them from a
     * coroutine.
     */
    suspend fun fetchAuthHeaders(): Map<String, String>

    suspend fun toJsonBody(): String?

    fun getPath(): String

    fun getBaseUrl(objectFactory: ObjectFactory): String
}
