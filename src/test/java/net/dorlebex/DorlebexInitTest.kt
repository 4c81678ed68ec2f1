/*
 * Walks through the SDK's startup. Bad arguments throw before any request is made, and a wrong
 * token gets the server's 403 back through the listener. A correct token reports success, posts an
 * INIT_SDK event, stores the app properties, and lets each ad format build its signal. Each signal
 * is Base64-encoded JSON that carries the widget type and, for rewarded, the publisher id.
 */
package net.dorlebex

import android.app.Application
import android.util.Base64
import com.cymevia.general.EventMessage
import com.cymevia.general.database.ServerConfigStorage
import net.dorlebex.SdkTestHost.PUBLISHER_ID
import net.dorlebex.SdkTestHost.TOKEN
import net.dorlebex.SdkTestHost.server
import net.dorlebex.ads.banner.DorlebexBannerView
import net.dorlebex.ads.fullscreen.interstial.DorlebexInterstitialAd
import net.dorlebex.ads.fullscreen.rewarded.DorlebexRewardedAd
import net.dorlebex.sdk.Dorlebex
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DorlebexInitTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    class Events {
        val types = mutableListOf<EventMessage.MessageType>()
        @Subscribe
        fun on(message: EventMessage) { types.add(message.messageType) }
    }

    /**
     * Decodes a signal as Base64 without line breaks and parses the text as JSON.
     */
    private fun signalJson(signal: String?) = JSONObject(String(Base64.decode(signal, Base64.NO_WRAP)))

    @Test
    fun initializeAgainstTheServerThenSignals() {
        // The SDK is pointed at the test server before any call, so the refused attempt below also
        // reaches that server.
        SdkTestHost.pointAtStandIn(app)
        // No format has a signal before the SDK is initialized.
        assertNull(DorlebexBannerView.getSignal())
        assertNull(DorlebexRewardedAd.signal)
        // A 49-character token and the publisher id "pub" are rejected by a thrown exception, not
        // through the listener.
        assertThrows(RuntimeException::class.java) { Dorlebex.initialize(app, PUBLISHER_ID, "t".repeat(49), SdkTestHost.InitResult()) }
        assertThrows(RuntimeException::class.java) { Dorlebex.initialize(app, "pub", TOKEN, SdkTestHost.InitResult()) }

        val refused = SdkTestHost.InitResult()
        Dorlebex.initialize(app, PUBLISHER_ID, "not-the-token", refused)
        SdkTestHost.idleUntil { refused.results.isNotEmpty() }
        // The failure message carries the HTTP status the server returned, and the SDK stays
        // uninitialized.
        assertEquals(listOf("Server response:403"), refused.results)
        assertFalse(Dorlebex.isInitialized())

        val events = Events()
        // The listener is registered only around the accepted init, so the event list holds only
        // what that call posted.
        EventBus.getDefault().register(events)
        val accepted = SdkTestHost.InitResult()
        Dorlebex.initialize(app, PUBLISHER_ID, TOKEN, accepted)
        SdkTestHost.idleUntil { accepted.results.isNotEmpty() }
        EventBus.getDefault().unregister(events)

        assertEquals(listOf("success"), accepted.results)
        assertTrue(Dorlebex.isInitialized())
        assertTrue(events.types.contains(EventMessage.MessageType.INIT_SDK))
        val properties = ServerConfigStorage.getInstance().loadAppProperties()
        // The stored bidder page link points at the test server's pages path.
        assertEquals("${server.baseUrl()}/pages/rtb-bidder.html", properties.rtbBidderHtmlLink)

        assertEquals("banner", signalJson(DorlebexBannerView.getSignal()).getString("widget_type"))
        assertEquals("interstitial", signalJson(DorlebexInterstitialAd.getSignal()).getString("widget_type"))
        // Rewarded exposes its signal as a property, while banner and interstitial expose it
        // through getSignal().
        val rewarded = signalJson(DorlebexRewardedAd.signal)
        assertEquals("rewarded", rewarded.getString("widget_type"))
        assertEquals(PUBLISHER_ID, rewarded.getString("publisher_id"))
    }
}
