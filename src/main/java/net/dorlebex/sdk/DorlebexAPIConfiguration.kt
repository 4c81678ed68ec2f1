package net.dorlebex.sdk

import android.content.ContentValues
import android.content.Context
import android.os.Build
import com.cymevia.sdk.SDKContext
import com.cymevia.sdk.consent.ConsentUtil
import com.cymevia.sdk.server.APIConfiguration
import com.cymevia.sdk.utils.TestUtils

/**
 * What the SDK sends the Dorlebex servers. The URLs are the Dorlebex SDK type's; a multi-env build
 * takes those TestUtils stored.
 */
class DorlebexAPIConfiguration(private val publisherId: String, private val token: String) : APIConfiguration() {

    /**
     * The app and the publisher's credentials (read by HttpClient for the Access-Key header).
     */
    override fun getBasicParameters(context: Context): ContentValues {
        // The token is the only addition to the signal data; the signals themselves never carry
        // it.
        val contentValues = getSignalData(context)
        contentValues.put("access_token", token)
        return contentValues
    }

    override fun getInitSDKUrl(context: Context): String = "${apiUrl(context)}/initSDK"

    /**
     * The app and the publisher, without the token: signals are handed on to bidders.
     */
    override fun getSignalData(context: Context): ContentValues {
        val contentValues = ContentValues()
        contentValues.put("publisher_id", publisherId)
        contentValues.put("sdk_version", Dorlebex.SDK_VERSION)
        contentValues.put("bundle_id", context.packageName)
        // An empty string, not null, when the release is missing.
        contentValues.put("os_version", Build.VERSION.RELEASE ?: "")
        contentValues.put("gdpr", ConsentUtil.getIABGdprForServerRequest(context))
        setSessionIfa(context, contentValues)
        return contentValues
    }

    /**
     * Waterfall requests carry the token as well, like the basic parameters.
     */
    override fun getWaterfallParameters(context: Context): ContentValues = getBasicParameters(context)

    override fun getWaterfallUrl(context: Context): String {
        val sdkType = sdkType(context)
        // In a multi-env build a URL that TestUtils does not return throws NullPointerException at
        // the !!.
        return if (TestUtils.isMultiEnv()) TestUtils.getWaterfallUrl(context, sdkType.waterfallUrl)!! else sdkType.waterfallUrl
    }

    override fun getWebViewParameters(context: Context): ContentValues {
        val contentValues = getSignalData(context)
        // Web views get the SDK type name, which a multi-env build can switch.
        contentValues.put("sdk_type", sdkType(context).name)
        return contentValues
    }

    /**
     * Outside multi-env this is always the fixed dorlebex type.
     */
    private fun sdkType(context: Context): SDKContext.SDKType =
        if (TestUtils.isMultiEnv()) TestUtils.getCurrentSDKType(context) else SDKContext.SDKType.dorlebex

    private fun apiUrl(context: Context): String {
        val sdkType = sdkType(context)
        // Same rule as the waterfall URL: a missing stored URL throws at the !! in a multi-env
        // build.
        return if (TestUtils.isMultiEnv()) TestUtils.getEnvApiUrl(context, sdkType.envUrl)!! else sdkType.envUrl
    }
}
