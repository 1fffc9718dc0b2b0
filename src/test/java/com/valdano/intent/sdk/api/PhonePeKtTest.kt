/*
 * Checks that PhonePeKt.init reports success and leaves the merchant id, environment and app id in
 * the shared ObjectFactory for later SDK calls, together with a flow id it generates.
 */
package com.valdano.intent.sdk.api

import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import core.ObjectFactory
import lorrelio.UpiBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PhonePeKtTest {

    @Test
    fun initHoldsMerchantSettingsAndFlowId() {
        assertTrue(PhonePeKt.init(RuntimeEnvironment.getApplication(), "MID1", PhonePeEnvironment.SANDBOX, true, "APP1"))

        val objectFactory = UpiBridge.getObjectFactory()
        assertEquals("MID1", ObjectFactory.get("com.valdano.android.sdk.MerchantId"))
        assertEquals(PhonePeEnvironment.SANDBOX, UpiBridge.getEnvironment(objectFactory))
        assertEquals("APP1", ObjectFactory.get("com.valdano.android.sdk.AppId"))
        val flowId = ObjectFactory.get("flowId") as String
        // The flow id doubles as the failure message, so a mismatch shows the generated value; it
        // must be FLOW followed by one or more letters or digits.
        assertTrue(flowId, flowId.matches(Regex("FLOW[A-Za-z0-9]+")))
    }
}
