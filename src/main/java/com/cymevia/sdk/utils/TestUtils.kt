/*
 * Keeps the chosen test environment in one private SharedPreferences file: the SDK type, the API
 * URL, the waterfall URL, the test waterfall URL, an override waterfall URL and an RTB test flag.
 * setEnvironment stores the SDK type and then the three URLs that the Environments entry holds for
 * that type, and the getters read them back with caller-supplied defaults. setCampaignIds builds
 * the override URL from the stored test waterfall URL, so it relies on setEnvironment having run
 * first. Every setter calls commit, which writes synchronously.
 */
package com.cymevia.sdk.utils

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.text.TextUtils
import com.cymevia.general.utils.ConstantDef
import com.cymevia.sdk.SDKContext.SDKType

object TestUtils {
    /**
     * Every getter and setter reaches this one file through getSharedPreference.
     */
    private const val MULTI_ENV_PREFS = "MULTI_ENV_SHARED_PREFS_NAME"
    private const val API_URL_KEY = "API_URL_KEY"
    private const val WATERFALL_URL_KEY = "WATERFALL_URL_KEY"
    private const val SDK_TYPE_KEY = "SDK_TYPE_KEY"
    private const val OVERRIDE_WATERFALL_URL_KEY = "OVERRIDE_WATERFALL_URL_KEY"
    private const val TEST_WATERFALL_URL_KEY = "TEST_WATERFALL_URL_KEY"
    private const val RTB_TEST_MODE_KEY = "RTB_TEST_MODE_KEY"
    /**
     * This must match the literal in each testWaterfallUrl template below, since replace leaves a
     * template unchanged when the placeholder is absent.
     */
    private const val OFFER_IDS_PLACEHOLDER = "{offer_id_placeholder}"

    fun getCurrentSDKType(context: Context): SDKType {
        // With nothing stored the default is dorlebex, so the non-null assertion holds unless null
        // was stored under this key.
        val sdkTypeString = getSharedPreference(context).getString(SDK_TYPE_KEY, SDKType.dorlebex.name)
        return SDKType.fromString(sdkTypeString!!)
    }

    fun setCurrentSDKType(context: Context, sdkType: SDKType) {
        // commit returns a success Boolean; this setter and all the others here discard it.
        getSharedPreference(context).edit().putString(SDK_TYPE_KEY, sdkType.name).commit()
    }

    fun getEnvApiUrl(context: Context, defValue: String?): String? {
        return getSharedPreference(context).getString(API_URL_KEY, defValue)
    }

    /**
     * In SharedPreferences, putting null removes the key, so a later getEnvApiUrl returns the
     * caller's default.
     */
    fun setEnvApiUrl(context: Context, value: String?) {
        getSharedPreference(context).edit().putString(API_URL_KEY, value).commit()
    }

    /**
     * No public setter exists for this key; only setEnvironment writes it, through the private
     * setWaterfallUrl.
     */
    fun getWaterfallUrl(context: Context, defValue: String?): String? {
        return getSharedPreference(context).getString(WATERFALL_URL_KEY, defValue)
    }

    @JvmStatic
    fun getBundleVersion(activity: Activity): String {
        // A versionCode of 42 gives "42". If the package lookup fails, the result is an empty
        // string rather than an exception.
        return try {
            val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            val versionCode = pInfo.versionCode
            "" + versionCode
        } catch (ignore: PackageManager.NameNotFoundException) {
            ""
        }
    }

    private fun setWaterfallUrl(context: Context, value: String?) {
        getSharedPreference(context).edit().putString(WATERFALL_URL_KEY, value).commit()
    }

    /**
     * Reads nothing from preferences and only picks the API URL from the given entry.
     */
    fun getEnvUrlBySdkType(sdkType: SDKType, environment: Environments): String {
        // Any type other than dorlebex takes the prado URLs.
        val envUrls = if (sdkType == SDKType.dorlebex) environment.dorlebexUrls else environment.pradoUrls
        return envUrls.apiUrl
    }

    /**
     * The SDK type and the three URLs go out in four separate commits, one per setter.
     */
    fun setEnvironment(context: Context, sdkType: SDKType, environment: Environments) {
        setCurrentSDKType(context, sdkType)
        // Same branch as getEnvUrlBySdkType: the dorlebex check picks dorlebexUrls and every other type
        // uses pradoUrls.
        val envUrls = if (sdkType == SDKType.dorlebex) environment.dorlebexUrls else environment.pradoUrls
        // These writes replace the earlier values, but the override waterfall URL and the RTB flag
        // stay as they were.
        setEnvApiUrl(context, envUrls.apiUrl)
        setWaterfallUrl(context, envUrls.waterfallUrl)
        setTestWaterfallUrl(context, envUrls.testWaterfallUrl)
    }

    /**
     * A string overload for Java callers. An environment name that is null or unknown becomes
     * production through Environments.fromString.
     */
    @JvmStatic
    fun setEnvironment(context: Context, sdkType: String, environment: String?) {
        setEnvironment(context, SDKType.fromString(sdkType), Environments.fromString(environment))
    }

    /**
     * The value parameter is only the default returned when nothing is stored.
     */
    fun getOverrideWaterfallUrl(context: Context, value: String?): String? {
        return getSharedPreference(context).getString(OVERRIDE_WATERFALL_URL_KEY, value)
    }

    fun setOverrideWaterfallUrl(context: Context, value: String?) {
        getSharedPreference(context).edit().putString(OVERRIDE_WATERFALL_URL_KEY, value).commit()
    }

    fun setRTBTestMode(context: Context, value: Boolean) {
        getSharedPreference(context).edit().putBoolean(RTB_TEST_MODE_KEY, value).commit()
    }

    fun isRTBTestMode(context: Context): Boolean {
        // Returns false when the flag has never been set.
        return getSharedPreference(context).getBoolean(RTB_TEST_MODE_KEY, false)
    }

    // Builds the override waterfall URL from the stored test waterfall URL with the campaign ids inserted;
    // empty ids clear the override.
    @JvmStatic
    fun setCampaignIds(context: Context, campaignIds: String?) {
        // TextUtils.isEmpty treats both null and "" as empty. Storing null removes the key, so
        // later reads return the caller's default.
        if (TextUtils.isEmpty(campaignIds)) {
            setOverrideWaterfallUrl(context, null)
        } else {
            // Without a stored test waterfall URL, this falls back to the production dorlebex
            // template, even when the current SDK type is prado.
            val testWaterfallUrl = getTestWaterfallUrl(context, Environments.production.dorlebexUrls.testWaterfallUrl)
            // Every occurrence of the placeholder is replaced with the raw ids, so "12,34" on the
            // production dorlebex template gives "...test-waterfall?offer_id=12,34&".
            val overrideWaterfallUrl = testWaterfallUrl!!.replace(OFFER_IDS_PLACEHOLDER, campaignIds!!)
            setOverrideWaterfallUrl(context, overrideWaterfallUrl)
        }
    }

    @JvmStatic
    fun isMultiEnv(): Boolean {
        return ConstantDef.isMultiEnv()
    }

    @JvmStatic
    fun isTestApp(): Boolean {
        // Short-circuits, so ConstantDef.isTestApp is not called when multi-env is on.
        return isMultiEnv() || ConstantDef.isTestApp()
    }

    private fun getSharedPreference(context: Context): SharedPreferences {
        // MODE_PRIVATE keeps the file to this app.
        return context.getSharedPreferences(MULTI_ENV_PREFS, Context.MODE_PRIVATE)
    }

    /**
     * Its only caller here is setCampaignIds.
     */
    private fun getTestWaterfallUrl(context: Context, defValue: String?): String? {
        return getSharedPreference(context).getString(TEST_WATERFALL_URL_KEY, defValue)
    }

    fun setTestWaterfallUrl(context: Context, value: String?) {
        getSharedPreference(context).edit().putString(TEST_WATERFALL_URL_KEY, value).commit()
    }

    /**
     * Each entry has a display label and one URL set per SDK type. The properties are var, so
     * changing one at runtime changes it for every reader of that entry.
     */
    enum class Environments(var label: String, var dorlebexUrls: EnvironmentUrls, var pradoUrls: EnvironmentUrls) {
        /**
         * The API and waterfall URLs come from the SDKType entries; only the test waterfall
         * templates are spelled out here.
         */
        production(
                "Prod",
                EnvironmentUrls(
                        SDKType.dorlebex.envUrl,
                        SDKType.dorlebex.waterfallUrl,
                        "https://v.adsdk-one.example/api/test-waterfall?offer_id={offer_id_placeholder}&"
                ),
                EnvironmentUrls(
                        SDKType.prado.envUrl,
                        SDKType.prado.waterfallUrl,
                        "https://v.adsdk-two.example/api/test-waterfall?offer_id={offer_id_placeholder}&"
                )
        ),
        /**
         * The two sets share the API and test waterfall URLs and differ only in the waterfall
         * host.
         */
        qa("QA",
                EnvironmentUrls(
                        "https://sdk-api-test.adsdk-one.example",
                        "https://vast-test.adsdk-one.example/api/waterfall",
                        "https://prebid-adapter-test.adsdk-one.example/api/test-waterfall?offer_id={offer_id_placeholder}&"
                ),
                EnvironmentUrls(
                        "https://sdk-api-test.adsdk-one.example",
                        "https://vast-test.adsdk-two.example/api/waterfall",
                        "https://prebid-adapter-test.adsdk-one.example/api/test-waterfall?offer_id={offer_id_placeholder}&"
                )
        ),
        /**
         * Both sets are identical, so here the SDK type changes only the stored type and not the
         * URLs.
         */
        ext_qa("Ext. QA",
                EnvironmentUrls(
                        "https://sdk-api-utest.adsdk-one.example",
                        "https://vast-utest.adsdk-one.example/api/waterfall",
                        "https://prebid-adapter-utest.adsdk-one.example/api/test-waterfall?offer_id={offer_id_placeholder}&"
                ),
                EnvironmentUrls(
                        "https://sdk-api-utest.adsdk-one.example",
                        "https://vast-utest.adsdk-one.example/api/waterfall",
                        "https://prebid-adapter-utest.adsdk-one.example/api/test-waterfall?offer_id={offer_id_placeholder}&"
                )
        ),
        /**
         * As in ext_qa, both sets are identical.
         */
        dev("Dev",
                EnvironmentUrls(
                        "https://sdk-api.devenv.adsdk-one.example",
                        "https://devenv.adsdk-one.example/api/waterfall",
                        "https://prebid-adapter.devenv.adsdk-one.example/api/test-waterfall?offer_id={offer_id_placeholder}&"
                ),
                EnvironmentUrls(
                        "https://sdk-api.devenv.adsdk-one.example",
                        "https://devenv.adsdk-one.example/api/waterfall",
                        "https://prebid-adapter.devenv.adsdk-one.example/api/test-waterfall?offer_id={offer_id_placeholder}&"
                )
        );

        companion object {
            fun fromString(name: String?): Environments {
                try {
                    // valueOf matches the constant name case-sensitively, so "qa" works but the
                    // label "QA" does not. A null name throws from the non-null assertion and an
                    // unknown name throws IllegalArgumentException; both are caught and give
                    // production.
                    return valueOf(name!!)
                } catch (ignore: Exception) {
                }
                return production
            }

            /**
             * Labels come in declaration order, giving ["Prod", "QA", "Ext. QA", "Dev"], so index
             * i lines up with values()[i].
             */
            fun getEnvLabels(): ArrayList<String> {
                val labelList = ArrayList<String>()
                for (environment in values()) {
                    labelList.add(environment.label)
                }
                return labelList
            }
        }
    }

    /**
     * A plain holder with mutable fields; setEnvironment copies its three strings into
     * preferences.
     */
    class EnvironmentUrls(var apiUrl: String, var waterfallUrl: String, var testWaterfallUrl: String)
}
