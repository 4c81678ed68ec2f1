/*
 * Writes what a CMP stores (gdprApplies and a TC string built with the IAB TCF encoder) to the
 * default preferences, then asks ConsentUtil. The last test also starts the SDK against
 * SdkTestHost's server and reads the gdpr value that went out with initSDK, and checks that a
 * forced flag from the server overrides the CMP once a start succeeds.
 */
package com.cymevia.sdk.consent

import android.app.Application
import android.preference.PreferenceManager
import com.iabtcf.encoder.TCStringEncoder
import net.dorlebex.SdkTestHost
import net.dorlebex.SdkTestHost.PUBLISHER_ID
import net.dorlebex.SdkTestHost.server
import net.dorlebex.sdk.Dorlebex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConsentUtilTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A vendor id that the TC strings below list or leave out.
     */
    private val vendor = 755

    /** What a CMP writes to the default preferences. */
    private fun cmpStores(gdprApplies: Int?, tcString: String?) {
        val editor = PreferenceManager.getDefaultSharedPreferences(app).edit()
        // A null removes the key, so values from an earlier call do not linger.
        if (gdprApplies == null) editor.remove(ConsentUtil.IABTCF_gdprApplies) else editor.putInt(ConsentUtil.IABTCF_gdprApplies, gdprApplies)
        if (tcString == null) editor.remove("IABTCF_TCString") else editor.putString("IABTCF_TCString", tcString)
        // commit() writes synchronously, so ConsentUtil reads the new values in the same test
        // step.
        editor.commit()
    }

    /** A real TCF v2 string with the given purposes and vendors consented. */
    private fun tcString(purposes: List<Int>, vendors: List<Int>, purposeOneTreatment: Boolean = false): String {
        // Only the purposes, the vendors and purposeOneTreatment change between strings; the other
        // fields are fixed so the encoder gets a complete v2 string.
        val builder = TCStringEncoder.newBuilder().version(2).cmpId(10).cmpVersion(1).consentLanguage("EN")
            .vendorListVersion(100).tcfPolicyVersion(2).publisherCC("DE").purposeOneTreatment(purposeOneTreatment)
        purposes.forEach { builder.addPurposesConsent(it) }
        vendors.forEach { builder.addVendorConsent(it) }
        return builder.encode()
    }

    /** The init request's query parameters, as the stand-in recorded them. */
    private fun initQuery(request: String): Map<String, String> =
        request.substringAfter('?').split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }

    @Test
    fun hasConsentFollowsTheTcStringWhenGdprApplies() {
        // Purposes 1 and 2 with the vendor listed give consent; the next vendor id is not listed
        // and gets none.
        cmpStores(1, tcString(purposes = listOf(1, 2), vendors = listOf(vendor, 8)))
        assertTrue(ConsentUtil.hasConsent(app, vendor))
        assertFalse(ConsentUtil.hasConsent(app, vendor + 1))

        // The vendor is listed but purpose 1 is missing, so consent is refused.
        cmpStores(1, tcString(purposes = listOf(2, 3), vendors = listOf(vendor)))
        assertFalse(ConsentUtil.hasConsent(app, vendor))

        // With purposeOneTreatment set, the same string without purpose 1 gives consent.
        cmpStores(1, tcString(purposes = listOf(2, 3), vendors = listOf(vendor), purposeOneTreatment = true))
        assertTrue(ConsentUtil.hasConsent(app, vendor))
    }

    @Test
    fun outsideGdprConsentIsAssumedAndABadStringRefusesInside() {
        // gdprApplies is 0, so consent is assumed for any vendor even though the TC string
        // consents to nothing.
        cmpStores(0, tcString(purposes = emptyList(), vendors = emptyList()))
        assertFalse(ConsentUtil.gdprApplies(app))
        assertTrue(ConsentUtil.hasConsent(app, vendor))
        assertTrue(ConsentUtil.hasConsent(app, 1))

        // A string the decoder cannot read refuses consent while GDPR applies.
        cmpStores(1, "not-a-tc-string")
        assertFalse(ConsentUtil.hasConsent(app, vendor))
    }

    @Test
    fun theServersForcedFlagAndTheGdprValueTravelWithInit() {
        SdkTestHost.pointAtStandIn(app)
        // The server is told to send force_gdpr 1, set under the map's own lock.
        synchronized(server.data()) { server.data().put("force_gdpr", 1) }
        cmpStores(null, null)

        val refused = SdkTestHost.InitResult()
        // A wrong token makes the server refuse the start.
        Dorlebex.initialize(app, PUBLISHER_ID, "not-the-token", refused)
        SdkTestHost.idleUntil { refused.results.isNotEmpty() }
        assertEquals(listOf("Server response:403"), refused.results)
        // After the refused start, the server's forced flag is not applied.
        assertFalse(ConsentUtil.gdprApplies(app))
        // No CMP value is stored, so the gdpr parameter goes out empty.
        assertEquals("", initQuery(server.requests().last { it.startsWith("/api/initSDK") })["gdpr"])

        cmpStores(1, null)
        SdkTestHost.initialize(app)
        // Taken from the CMP's gdprApplies once that value is stored.
        assertEquals("1", initQuery(server.requests().last { it.startsWith("/api/initSDK") })["gdpr"])

        // The CMP now says GDPR does not apply; the server's forced flag still makes it apply.
        cmpStores(0, null)
        // The successful start stored the forced flag, which wins over the CMP's 0, and without a
        // TC string consent is refused.
        assertTrue(ConsentUtil.gdprApplies(app))
        assertFalse(ConsentUtil.hasConsent(app, vendor))
    }
}
