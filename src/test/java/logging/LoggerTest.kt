/*
 * Checks which logger init installs for the build type and logging flag, and at which priority
 * each Logger call reaches the Android log. logCalls makes one call of each kind and reads back
 * what was written under each tag with _PPE appended.
 */
package logging

import android.util.Log
import app.webconsole.AndroidLogger
import app.webconsole.ToggleWebConsoleLogger
import com.valdano.intent.sdk.BuildConfig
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
        // Clearing first leaves only this round's calls to read back.
        ShadowLog.clear()
        Logger.error("T", "e")
        Logger.w("T", "w")
        Logger.info("T", "i")
        Logger.debug("T", "d")
        Logger.log("T", "v")
        Logger.logger.onWarnMessage("Web", "console", 2, "page.js")
        return ShadowLog.getLogsForTag("T_PPE").map { it.type to it.msg } + ShadowLog.getLogsForTag("Web_PPE").map { it.type to it.msg }
    }

    /**
     * Expected priority and message for each call, in logCalls order; the web console warning
     * becomes one formatted line.
     */
    private val androidLoggerCalls = listOf(Log.DEBUG to "e", Log.ERROR to "w", Log.VERBOSE to "i", Log.WARN to "d",
        Log.INFO to "v", Log.WARN to "WV: Message : console, LineNumber : 2, SourceId : page.js")

    /** Release logs only when logging is enabled; every other build type always uses AndroidLogger. */
    @Test
    fun initPicksTheBuildTypesLogger() {
        val release = BuildConfig.BUILD_TYPE == "release"
        PhonePeKt.init(RuntimeEnvironment.getApplication(), "MID1", PhonePeEnvironment.SANDBOX, true, null)
        assertTrue(if (release) Logger.logger is ToggleWebConsoleLogger else Logger.logger === AndroidLogger)
        // In release with logging on, only the log call at INFO and the web console warning get
        // through; with logging off nothing does.
        assertEquals(if (release) listOf(Log.INFO to "v", Log.WARN to "WV: Message : console, LineNumber : 2, SourceId : page.js")
            else androidLoggerCalls, logCalls())

        PhonePeKt.init(RuntimeEnvironment.getApplication(), "MID1", PhonePeEnvironment.SANDBOX, false, null)
        assertEquals(if (release) emptyList() else androidLoggerCalls, logCalls())
    }

    @Test
    fun androidLoggerWritesEveryCallAtItsDocumentedPriority() {
        // Setting AndroidLogger directly bypasses init, so the same expected list holds in every
        // build type.
        Logger.logger = AndroidLogger
        assertEquals(androidLoggerCalls, logCalls())
    }
}
