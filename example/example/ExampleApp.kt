package example

import android.app.Activity
import com.cymevia.sdk.SDKInitializationListener
import com.cymevia.sdk.ads.fullscreen.CymeViaActivity
import net.dorlebex.SdkTestHost
import net.dorlebex.ads.fullscreen.interstial.DorlebexInterstitialAd
import net.dorlebex.ads.fullscreen.interstial.DorlebexInterstitialAdCallback
import net.dorlebex.sdk.Dorlebex
import net.dorlebex.sdk.DorlebexError
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The SDK as an app uses it: start, load an interstitial, show it and close it. Robolectric is the
 * Android host, the ad server is the stand-in in stubs/, and the ad page is played through the
 * SDK's bridge since no JavaScript runs here. Run with: mvn -B test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Runs before Dorlebex.initialize, since the SDK's first requests go out while it starts.
        SdkTestHost.pointAtStandIn(app)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // Waits, as the host runs, for the web view of the ad the app loads once the SDK has started.
        val webView = SdkTestHost.awaitNewFullScreenView {
            // The ad is loaded only from onInitSuccess, so a failed start ends the run with no ad
            // view to wait for.
            Dorlebex.initialize(activity, SdkTestHost.PUBLISHER_ID, SdkTestHost.TOKEN, object : SDKInitializationListener {
                override fun onInitSuccess() {
                    println("SDK started; interstitial signal: ${DorlebexInterstitialAd.getSignal()}")
                    DorlebexInterstitialAd.load(activity, object : DorlebexInterstitialAdCallback {
                        override fun onAdFailedToLoad(error: DorlebexError) = println("Ad failed to load: $error")
                        override fun onAdFailedToShow(ad: DorlebexInterstitialAd, error: DorlebexError) = println("Ad failed to show: $error")
                        // show() is called only once the ad has loaded; calling it earlier would
                        // be reported through onAdFailedToShow.
                        override fun onAdLoaded(ad: DorlebexInterstitialAd) { println("Ad loaded"); ad.show() }
                        override fun onAdShown(ad: DorlebexInterstitialAd) = println("Ad shown")
                        override fun onAdImpression(ad: DorlebexInterstitialAd) = println("Ad impression")
                        override fun onAdClosed(ad: DorlebexInterstitialAd) = println("Ad closed")
                    })
                }
                override fun onInitError(message: String) = println("SDK failed to start: $message")
            })
        }

        // The ad page, as its script would: ready, loaded, then on screen, seen and closed.
        println("Ad page: ${shadowOf(webView).lastLoadedUrl}")
        SdkTestHost.page(webView, "onViewReady")
        SdkTestHost.page(webView, "onAdLoaded", false)
        // Robolectric records started activities without creating them, so the full-screen
        // activity is built here from the intent the SDK started.
        Robolectric.buildActivity(CymeViaActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // Sent in the order the page's script would send them: started, then impression, then
        // close.
        for (call in listOf("onAdStarted", "onAdImpression", "onClose")) SdkTestHost.page(webView, call)
    }
}
