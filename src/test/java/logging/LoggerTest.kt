package logging

import android.util.Log
import app.webconsole.AndroidLogger
import app.webconsole.ToggleWebConsoleLogger
import com.valdano.intent.sdk.api.PhonePeKt
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggerTest {

    private fun logCalls(): List<Pair<Int, String>> {
        ShadowLog.clear()
        Logger.error("T", "e")
        Logger.w("T", "w")
        Logger.info("T", "i")
        Logger.debug("T", "d")
        Logger.log("T", "v")
        Logger.logger.onWarnMessage("Web", "console", 2, "page.js")
        return ShadowLog.getLogsForTag("T_PPE").map { it.type to it.msg } + ShadowLog.getLogsForTag("Web_PPE").map { it.type to it.msg }
    }

    @Test
    fun releaseInitLogsOnlyWhenLoggingIsEnabled() {
        PhonePeKt.init(RuntimeEnvironment.getApplication(), "MID1", PhonePeEnvironment.SANDBOX, true, null)
        assertTrue(Logger.logger is ToggleWebConsoleLogger)
        assertEquals(listOf(Log.INFO to "v", Log.WARN to "WV: Message : console, LineNumber : 2, SourceId : page.js"), logCalls())

        PhonePeKt.init(RuntimeEnvironment.getApplication(), "MID1", PhonePeEnvironment.SANDBOX, false, null)
        assertEquals(emptyList<Pair<Int, String>>(), logCalls())
    }

    @Test
    fun androidLoggerWritesEveryCallAtItsDocumentedPriority() {
        Logger.logger = AndroidLogger
        assertEquals(
            listOf(Log.DEBUG to "e", Log.ERROR to "w", Log.VERBOSE to "i", Log.WARN to "d", Log.INFO to "v",
                Log.WARN to "WV: Message : console, LineNumber : 2, SourceId : page.js"),
            logCalls()
        )
    }
}
