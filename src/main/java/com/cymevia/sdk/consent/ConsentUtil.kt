/*
 * Decides whether a given ad vendor may be used, based on IAB TCF values held in the default
 * shared preferences. GDPR applies when the stored IABTCF_gdprApplies value is 1 or when a forced
 * flag saved through PreferenceUtils is 1. When it applies, the stored TC string is decoded and
 * checked for that vendor; otherwise consent is assumed. It also exposes the raw applies flag as
 * text for server requests.
 */
package com.cymevia.sdk.consent

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.preference.PreferenceManager

import com.cymevia.general.utils.KPLogger
import com.iabtcf.decoder.TCString
import com.cymevia.sdk.utils.PreferenceUtils

object ConsentUtil {

    val TAG = ConsentUtil::class.java.simpleName

    const val IABTCF_gdprApplies = "IABTCF_gdprApplies"
    private const val KP_GDPR_APPLIES: String = "kpGdprApplies"

    /**
     * Requires the vendor's consent plus either purpose 1 consent or purpose-one treatment. For
     * example, vendor present, purpose 1 absent and purposeOneTreatment true gives true. The
     * result stays false for a null string, for API levels below O, or when decoding throws; a
     * throw is logged.
     */
    private fun hasGdprConsentForVendor(
        consentString: String?, vendorId: Int
    ): Boolean {
        var hasConsent = false

        if (consentString != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val parsedConsent = TCString.decode(consentString)
                KPLogger.d(TAG, "TCString version:: " + parsedConsent.version)

                hasConsent = (parsedConsent.vendorConsent.contains(vendorId)
                        && (parsedConsent.purposesConsent.contains(1)
                        || parsedConsent.purposeOneTreatment))

            } catch (t: Throwable) {
                KPLogger.e(
                    TAG, t.message ?: "Failed to parse consent string"
                )
            }
        }
        return hasConsent
    }

    @JvmStatic
    fun setForceGdprApplies(context: Context, value: Int) {
        PreferenceUtils.setInt(context, KP_GDPR_APPLIES, value)
    }

    private fun sharedPreferences(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Either source equal to 1 is enough. A missing key reads as 0 in both lookups.
     */
    fun gdprApplies(context: Context) =
        getIABGdprApplies(context) == 1 || getForceGdprApplies(context) == 1

    fun getForceGdprApplies(context: Context): Int =
        PreferenceUtils.getInt(context, KP_GDPR_APPLIES, 0)

    fun getIABConsentString(context: Context): String? =
        sharedPreferences(context).getString("IABTCF_TCString", "")

    fun getIABGdprApplies(context: Context): Int =
        sharedPreferences(context).getInt(IABTCF_gdprApplies, 0)

    /**
     * Tells an absent key, which gives an empty string, apart from a stored 0, which gives "0".
     */
    fun getIABGdprForServerRequest(context: Context): String =
        if (sharedPreferences(context).contains(IABTCF_gdprApplies)) {
            getIABGdprApplies(context).toString()
        } else ""

    /**
     * When GDPR does not apply, this grants consent whatever the stored string holds.
     */
    fun hasConsent(context: Context, vendorId: Int): Boolean {
        val consentString = getIABConsentString(context)
        return if (gdprApplies(context)) hasGdprConsentForVendor(
            consentString, vendorId
        ) else true
    }
}
