/*
 * Robolectric tests of UpiBridge: each test initialises the SDK, passes a callback that records
 * every answer to bindMerchantService, and then checks those answers and the analytics events
 * stored in AnalyticsPrefs. The last test checks which installed packages count as UPI apps.
 */
package lorrelio

import adjic.RequestMethod
import android.content.pm.PackageInfo
import android.content.pm.Signature
import app.prefs.AnalyticsPrefs
import com.valdano.intent.sdk.api.PhonePeKt
import com.valdano.intent.sdk.api.RequestCallback
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import host.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpiBridgeTest {
    /**
     * Results are kept in arrival order, so an assertion on the whole list checks both how many
     * answers came and what each one was.
     */
    private val answers = mutableListOf<String?>()
    private val callback = object : RequestCallback {
        override fun onResponse(result: String?) { answers.add(result) }
    }

    @Before
    fun setUp() {
        // Runs before every test, so each test sees an SDK set up with merchant id MID1 in the
        // sandbox environment.
        PhonePeKt.init(RuntimeEnvironment.getApplication(), "MID1", PhonePeEnvironment.SANDBOX, false, null)
    }

    /**
     * The stored events are read as one raw string, and the tests only check that an event name
     * appears somewhere in it.
     */
    private fun storedEvents() = UpiBridge.getObjectFactory().get(AnalyticsPrefs::class.java).preferences.getString("1bca992e", "")!!

    /**
     * Installs the package in Robolectric's shadow package manager with one fixed signature and no
     * intent filters, so it is present but declares nothing it handles.
     */
    private fun install(packageName: String) = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        .installPackage(PackageInfo().apply { this.packageName = packageName; signatures = arrayOf(Signature("0badc0de")) })

    @Test
    fun walletServiceIsRefusedUnlessTheWalletAppIsSigned() {
        val method = RequestMethod("isUserRegistered", """{"mid":"MID1"}""")
        // The first bind runs while the wallet package is absent and the second after it is
        // installed, and both must give the same refusal, so installing with this signature is not
        // enough to be accepted.
        UpiBridge.bindMerchantService(UpiBridge.getObjectFactory(), method, callback)
        install("com.valdano.app")
        UpiBridge.bindMerchantService(UpiBridge.getObjectFactory(), method, callback)

        val refused = """{"result":false,"failureReason":"MERCHANT_NOT_SIGNED"}"""
        assertEquals(listOf(refused, refused), answers)
        assertTrue(storedEvents().contains("APP_COMM_STARTED"))
    }

    @Test
    fun missingFactoryAnswersNull() {
        // With a null factory the callback still gets exactly one answer, a null, and the
        // NULL_OBJECT_FACTORY event is still recorded.
        UpiBridge.bindMerchantService(null, RequestMethod("isUserRegistered", null), callback)
        assertEquals(listOf<String?>(null), answers)
        assertTrue(storedEvents().contains("NULL_OBJECT_FACTORY"))
    }

    @Test
    fun onlyAppsHandlingUpiPayCount() {
        // Only the app installed through installUpiApp should count; com.other.app is installed
        // but handles nothing, and an absent package must give false rather than fail.
        AndroidHost.installUpiApp("com.upi.app")
        install("com.other.app")
        val factory = UpiBridge.getObjectFactory()
        assertTrue(UpiBridge.isUpiAppInstalled(factory, "com.upi.app"))
        assertFalse(UpiBridge.isUpiAppInstalled(factory, "com.other.app"))
        assertFalse(UpiBridge.isUpiAppInstalled(factory, "com.absent.app"))
        assertEquals(listOf("com.upi.app"), UpiBridge.getUpiApplications(factory).map { it.packageName })
        assertTrue(UpiBridge.getUpiApplications(factory)[0].applicationName.isNotEmpty())
    }
}
