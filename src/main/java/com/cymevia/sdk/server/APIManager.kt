/*
 * Builds request parameters from an APIConfiguration and either sends them to the server through
 * RequestAsyncTask or encodes them for callers as Base64 or JSON strings. initSDK and
 * loadWaterfall both end in startServerConnection, with one reconnection allowed and GDPR headers
 * read. The waterfall call first fills and signs its parameters in WaterfallParamsTask. The token
 * given at construction is used only as the secret appended in the waterfall hash.
 */
package com.cymevia.sdk.server

import android.content.ContentValues
import android.content.Context
import android.text.TextUtils
import android.util.Base64
import com.cymevia.general.structure.ContentData
import com.cymevia.general.utils.EncoderUtils
import com.cymevia.general.utils.KPAsyncTask
import com.cymevia.general.utils.KPLogger
import com.cymevia.general.utils.PropertiesObj
import com.cymevia.general.utils.Utils
import com.cymevia.sdk.extensions.toJsonString
import com.cymevia.sdk.utils.TestUtils
import org.json.JSONException
import org.json.JSONObject

class APIManager(private val context: Context, private val apiConfiguration: APIConfiguration, val publisherId: String, val token : String) {
  private val TAG = APIManager::class.java.simpleName
  private val METHOD_NAME_KEY = "method_name"

  companion object {
    /**
     * HttpClient matches this response header name without regard to case to read the forced GDPR
     * flag.
     */
    const val GDPR_APPLIES_HEADER_KEY = "kdz-force-gdpr"
  }

  /**
   * Concatenates the values in ascending key order, then the epoch and the token, and returns the
   * SHA-1 of that string, or an empty string if EncoderUtils gives null. A null value adds nothing
   * but is logged. Example: {b="2", a="1"}, epoch 100 and token "t" hash the string "12100t".
   */
  private fun generateRequestHash(values : ContentValues,epoch : Long, token : String) : String{
    val keys : Set<String> = values.keySet()
    val sortedKeys = mutableListOf<String>()
    sortedKeys.addAll(keys)
    // Sorting makes the hash independent of the ContentValues iteration order.
    sortedKeys.sort()

    var hashValues = StringBuilder()
    for (key in sortedKeys){
      val value = values.getAsString(key)
      if(value == null)
        KPLogger.e(TAG, "generateRequestHash: null value for key $key")
      hashValues.append(value?:"")
    }

    hashValues.append(epoch).append(token)
    return EncoderUtils.SHA1(hashValues.toString()) ?: ""
  }

  /**
   * Outside a multi-environment setup, plain http URLs are dropped here and no callback is ever
   * called. Otherwise one RequestAsyncTask owns the request, its retries and the callback.
   */
  private fun startServerConnection(context: Context, url: String, restRequestType: HttpClient.RequestType, sdkRequestType: APIRequestType?, contentValues: ContentValues, numOfReconnectionsOnFail : Int, resultCallback: APIResultCallback<*>?, readGDPRHeaders : Boolean){
    if (!TestUtils.isMultiEnv() && url.startsWith("http://")){
      return
    }

    RequestAsyncTask(context, url, restRequestType, sdkRequestType, contentValues, numOfReconnectionsOnFail, resultCallback, readGDPRHeaders).execute()
  }

  @Throws(JSONException::class)
  fun getSignalData(widgetType: String): String {
    val contentValues = apiConfiguration.getSignalData(context)
    contentValues.put("widget_type", widgetType)
    // The JSON is Base64 encoded with NO_WRAP, so the result contains no line breaks.
    return Base64.encodeToString(contentValues.toJsonString(false).toByteArray(), Base64.NO_WRAP)
  }

  fun getWebViewParameters(widgetType: String): String {
    val params : ContentValues = apiConfiguration.getWebViewParameters(context)

    val hashMap : HashMap<String, Any?> = hashMapOf()
    for (key in params.keySet())
      hashMap[key] = params.get(key)

    // These are put after the configuration values, so cb and widget_type replace any entries of
    // the same name.
    hashMap["cb"] = Utils.getCacheBuster()
    hashMap["widget_type"] = widgetType

    // Only test apps may point the web view at another waterfall URL, and an empty override is
    // ignored.
    if (TestUtils.isTestApp()) {
      val waterfallUrl = TestUtils.getOverrideWaterfallUrl(context, null)
      if (!TextUtils.isEmpty(waterfallUrl))
        hashMap["waterfall_url"] = waterfallUrl
    }

    return JSONObject(hashMap).toString()
  }

  fun initSDK(resultCallback: APIResultCallback<PropertiesObj>) {
    val contentValues = apiConfiguration.getBasicParameters(context)
    contentValues.put(METHOD_NAME_KEY, "initSDK")

    val url = apiConfiguration.getInitSDKUrl(context)

    // One reconnection on fail means up to two attempts in RequestAsyncTask.
    startServerConnection(context, url, HttpClient.RequestType.GET, APIRequestType.INIT_SDK, contentValues, 1, resultCallback, true)
  }

  fun loadWaterfall(styleId: String?, widgetType: String?, rewarded: String?, resultCallback: APIResultCallback<ContentData?>?) {
    WaterfallParamsTask(styleId, widgetType,rewarded, resultCallback).execute()
  }

  /**
   * Builds and signs the waterfall parameters in doInBackground, then starts the request from
   * onPostExecute with those values.
   */
  inner class WaterfallParamsTask(private val styleId: String?, private val widgetType: String?, private val rewarded: String?, private val resultCallback: APIResultCallback<*>?) : KPAsyncTask<ContentValues>() {
    override fun doInBackground(): ContentValues {
      val contentValues = apiConfiguration.getWaterfallParameters(context)
      contentValues.put(METHOD_NAME_KEY, "waterfall")
      contentValues.put("style_id", styleId)
      contentValues.put("widget_type", widgetType)
      contentValues.put("is_rewarded", rewarded)
      // Seconds since the epoch. The value goes into the values as ts before hashing, so it is
      // signed once as a sorted value and appended again by generateRequestHash.
      val epoch = System.currentTimeMillis()/1000
      contentValues.put("ts", epoch)
      val hash = generateRequestHash(contentValues, epoch, token)
      // hash and User-Agent are added after hashing, so neither is part of the signed string.
      // HttpClient also reads User-Agent back out of the values to set the header.
      contentValues.put("hash", hash)
      contentValues.put("User-Agent", Utils.getDefaultUserAgent())
      return contentValues
    }

    override fun onPostExecute(contentValues: ContentValues) {
      val url = apiConfiguration.getWaterfallUrl(context)

      startServerConnection(
        context,
        url, HttpClient.RequestType.GET, APIRequestType.LOAD_WATERFALL, contentValues, 1, resultCallback,
        true
      )
    }
  }
}
