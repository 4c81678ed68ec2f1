/*
 * Checks how the multi-env test settings steer the SDK. TestUtils stores an SDK type and an
 * environment for the app, and the tests read back the SDK type, API URL and waterfall URL that
 * result, both through TestUtils and through DorlebexAPIConfiguration and APIManager. The
 * `cymevia.multi_env` system property is JVM-wide and JUnit sets no test order, so each test sets
 * it before reading anything. One test then initializes the SDK against the local test server,
 * which shows that the stored API URL is the one actually called.
 */
package com.cymevia.sdk.utils

import android.app.Application
import com.cymevia.sdk.SDKContext.SDKType
import com.cymevia.sdk.server.APIManager
import net.dorlebex.SdkTestHost
import net.dorlebex.SdkTestHost.PUBLISHER_ID
import net.dorlebex.SdkTestHost.TOKEN
import net.dorlebex.SdkTestHost.server
import net.dorlebex.sdk.Dorlebex
import net.dorlebex.sdk.DorlebexAPIConfiguration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TestUtilsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val configuration = DorlebexAPIConfiguration(PUBLISHER_ID, TOKEN)

    /**
     * Sets a JVM-wide system property, so its value outlives the test that set it; every test here
     * calls this before its first URL check.
     */
    private fun multiEnv(on: Boolean) = System.setProperty("cymevia.multi_env", on.toString())

    /**
     * A new APIManager is built on each call, and its parameter string for an interstitial page is
     * parsed as JSON so that single keys can be read or tested for absence.
     */
    private fun pageParameters() =
        JSONObject(APIManager(app, configuration, PUBLISHER_ID, TOKEN).getWebViewParameters("interstitial"))

    @Test
    fun theChosenEnvironmentIsWhereTheSdkGoes() {
        multiEnv(true)
        // "prado" with "qa" selects the adsdk-two test hosts, and TestUtils and the configuration
        // object are both expected to agree on them.
        TestUtils.setEnvironment(app, "prado", "qa")
        assertEquals(SDKType.prado, TestUtils.getCurrentSDKType(app))
        assertEquals("https://sdk-api-test.adsdk-one.example", TestUtils.getEnvApiUrl(app, null))
        assertEquals("https://vast-test.adsdk-two.example/api/waterfall", TestUtils.getWaterfallUrl(app, null))
        assertEquals("https://vast-test.adsdk-two.example/api/waterfall", configuration.getWaterfallUrl(app))

        // The stored API URL is replaced by the test server's after the qa checks, so the
        // initialization below reaches a server that answers; the request assert proves
        // `/api/initSDK` was called with a query string.
        TestUtils.setEnvApiUrl(app, "${server.baseUrl()}/api")
        val result = SdkTestHost.InitResult()
        Dorlebex.initialize(app, PUBLISHER_ID, TOKEN, result)
        SdkTestHost.idleUntil { result.results.isNotEmpty() }
        assertEquals(listOf("success"), result.results)
        assertTrue(server.requests().any { it.startsWith("/api/initSDK?") })
    }

    @Test
    fun unknownNamesFallBackToDorlebexAndProduction() {
        multiEnv(true)
        // Names are matched with case: "Prado" is not the prado type, so the type falls back to
        // dorlebex, and the waterfall moves to the adsdk-one test host instead of prado's
        // adsdk-two.
        TestUtils.setEnvironment(app, "Prado", "qa")
        assertEquals(SDKType.dorlebex, TestUtils.getCurrentSDKType(app))
        assertEquals("https://vast-test.adsdk-one.example/api/waterfall", TestUtils.getWaterfallUrl(app, null))

        // An unknown environment name yields the URLs carried on the prado enum entry itself.
        TestUtils.setEnvironment(app, "prado", "staging")
        assertEquals(SDKType.prado, TestUtils.getCurrentSDKType(app))
        assertEquals(SDKType.prado.envUrl, TestUtils.getEnvApiUrl(app, null))
        assertEquals(SDKType.prado.waterfallUrl, TestUtils.getWaterfallUrl(app, null))

        // Outside a multi-env build the stored choice is ignored: the SDK talks to Dorlebex.
        multiEnv(false)
        // With multi-env off, the init URL is dorlebex's envUrl plus `/initSDK`, even though prado
        // with staging is still stored.
        assertEquals("${SDKType.dorlebex.envUrl}/initSDK", configuration.getInitSDKUrl(app))
        assertEquals(SDKType.dorlebex.waterfallUrl, configuration.getWaterfallUrl(app))
    }

    @Test
    fun campaignIdsMakeTheWaterfallUrlThePageIsGiven() {
        multiEnv(true)
        TestUtils.setEnvironment(app, "prado", "qa")
        // The ids are put into the query as given: "12,34" becomes `offer_id=12,34&` on the
        // prebid-adapter test host.
        TestUtils.setCampaignIds(app, "12,34")
        val override = "https://prebid-adapter-test.adsdk-one.example/api/test-waterfall?offer_id=12,34&"
        assertEquals(override, TestUtils.getOverrideWaterfallUrl(app, null))
        val parameters = pageParameters()
        assertEquals(override, parameters.getString("waterfall_url"))
        // The page also receives the SDK type name from the stored setting.
        assertEquals("prado", parameters.getString("sdk_type"))

        // Only a test app hands the override to the page.
        multiEnv(false)
        // The same ids are still stored, but with multi-env off the key is left out entirely
        // rather than set to null.
        assertFalse(pageParameters().has("waterfall_url"))

        multiEnv(true)
        // An empty id string clears the override: getOverrideWaterfallUrl returns null and the
        // page gets no key.
        TestUtils.setCampaignIds(app, "")
        assertNull(TestUtils.getOverrideWaterfallUrl(app, null))
        assertFalse(pageParameters().has("waterfall_url"))
    }
}
