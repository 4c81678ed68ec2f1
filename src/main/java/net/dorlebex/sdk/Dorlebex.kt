package net.dorlebex.sdk

import android.content.Context
import com.cymevia.general.MemoryManager
import com.cymevia.sdk.SDKContext
import com.cymevia.sdk.SDKInitializationListener
import com.cymevia.sdk.server.APIManager
import net.dorlebex.ads.fullscreen.interstial.DorlebexInterstitialAdLoader
import net.dorlebex.ads.fullscreen.rewarded.DorlebexRewardedAdLoader
import net.dorlebex.rtb.DorlebexBidLoader

/**
 * The SDK's start: apps call initialize once, before loading ads.
 */
object Dorlebex {
    const val SDK_VERSION = "1.0.0"

    /** The API manager of the current start; read by the ads once initialize was called. */
    lateinit var apiManager: APIManager
        /**
         * Reading it before the first initialize throws UninitializedPropertyAccessException.
         */
        private set

    private var sdkContext: SDKContext? = null

    /**
     * Starts the SDK for the publisher. Until a start succeeds, a call while none is pending
     * begins anew with its own credentials; a call while one is pending waits for its result, and
     * a call after success is answered at once. Invalid parameters throw a RuntimeException.
     */
    @JvmStatic
    @Synchronized
    fun initialize(context: Context, publisherId: String, token: String, listener: SDKInitializationListener) {
        var sdk = sdkContext
        // Only a missing or notInitialized context is rebuilt; a pending or finished start keeps
        // its manager and credentials, and the new ones are ignored.
        if (sdk == null || sdk.state == SDKContext.SDKState.notInitialized) {
            apiManager = APIManager(context.applicationContext, DorlebexAPIConfiguration(publisherId, token), publisherId, token)
            // Must come before the next line, which reads DorlebexBidLoader.instance for the new
            // context.
            DorlebexBidLoader.create(apiManager)
            sdk = SDKContext(MemoryManager(listOf(DorlebexInterstitialAdLoader.instance, DorlebexRewardedAdLoader.instance), DorlebexBidLoader.instance))
            sdkContext = sdk
        }
        // Every call reaches the context, including those that reuse it, so the listener is handed
        // over in each case.
        sdk.initialize(context, apiManager, listener)
    }

    /**
     * False before any initialize.
     */
    @JvmStatic
    fun isInitialized(): Boolean = sdkContext?.isInitialized() ?: false
}
