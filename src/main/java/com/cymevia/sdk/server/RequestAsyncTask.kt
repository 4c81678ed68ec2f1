/*
 * Runs one server request in a KPAsyncTask. doInBackground calls HttpClient according to the
 * request type, retries with growing waits, then parses the response into a ResultData for that
 * kind of request. onPostExecute passes 2xx results to onServerResult and anything else, including
 * null, to onFailed. A destroyed or finishing Activity context, or cancellation, stops the work
 * and suppresses the callback.
 */
package com.cymevia.sdk.server

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import com.cymevia.general.structure.ContentData
import com.cymevia.general.utils.KPAsyncTask
import com.cymevia.general.utils.KPLogger
import com.cymevia.general.utils.PropertiesObj
import com.cymevia.sdk.consent.ConsentUtil
import java.net.HttpURLConnection
import org.json.JSONObject

class RequestAsyncTask(

  private val mContext: Context?,
  private val mServerUrl: String,
  private val restRequestType: HttpClient.RequestType,
  private val sdkRequestType: APIRequestType?,
  private val mContentValues: ContentValues,
  private var numOfReconnectionsOnFail : Int,
  private val mResultCallback: APIResultCallback<*>?,
  private var readGDPRHeaders : Boolean
) : KPAsyncTask<ResultData<*>?>() {

  private val TAG = RequestAsyncTask::class.java.simpleName

  override fun doInBackground(): ResultData<*>? {
    var responseData: ResponseData? = null
    if (!isCancelled) {

      // The range is inclusive, so a numOfReconnectionsOnFail of 1 gives up to two attempts.
      for (x in 0..numOfReconnectionsOnFail) {
        // This is checked before every attempt, since the Activity may go away during the waits.
        if(mContext is Activity && mContext.isDestroyed)
          return null
        if(mContext is Activity && mContext.isFinishing)
          return null

        if (isCancelled)
          break

        try {
          val httpClient = HttpClient.instance

          when {
            restRequestType == HttpClient.RequestType.POST -> responseData = httpClient.makePostConnection(mServerUrl, mContentValues)
            restRequestType == HttpClient.RequestType.GET -> responseData = httpClient.makeGetConnection(mServerUrl, mContentValues, readGDPRHeaders)
          }
        }
        catch (ioException: Exception){
          if(sdkRequestType != null)
            KPLogger.e(" \n" +
                "                                IO Exception On [${sdkRequestType.name}] request! \n" +
                "                                " + ioException.message)
        }

        // HttpClient returns a ResponseData even when the connection failed, with no response code
        // then, so a retry happens when the call threw or no answer came.
        if (isCancelled || (responseData != null && responseData.responseCode != 0))
          break

        try {
          if (!isCancelled)
            // Waits (x + 1) * 600 ms after a failed attempt, so 600 ms after the first and 1200 ms
            // after the second. An interrupt ends the retries.
            Thread.sleep(((x + 1) * 300 * 2).toLong())
        }
        catch (ex: Exception) {
          break
        }
      }
    }

    if (isCancelled)
      return null

    var resultData: ResultData<*>? = null

    // Parsing is skipped when there is no response, and an exception while parsing is logged and
    // leaves the result null.
    if(responseData != null && !isCancelled){
      try {
        resultData = parseWebServiceResponse(mContext, sdkRequestType, responseData)
      } catch (e: Exception) {
        KPLogger.e(TAG, "Error when trying to parse service response: ${e.message}")
      }
    }

    return resultData
  }


  override fun onPostExecute(result: ResultData<*>?) {
    if(mContext is Activity && mContext.isDestroyed)
      return
    if(mContext is Activity && mContext.isFinishing)
      return

    if(!isCancelled){
      // A non-2xx result that carries a code, such as a waterfall answer of 500, goes to onFailed
      // with that code; a null result gives onFailed(0).
      if(result != null && result.responseCode >= 200 && result.responseCode < 300) {
        if(mResultCallback != null)
          mResultCallback.onServerResult(result)
      }
      else {
        if(mResultCallback!= null)
          mResultCallback.onFailed(result?.responseCode ?: 0)
      }
    }
  }

  private fun parseWebServiceResponse(context: Context?, requestType: APIRequestType?, responseData : ResponseData): ResultData<*>? {
    if (requestType == null || context == null)
      return null

    val responseCode = responseData.responseCode
    val forceGdprApplies = responseData.forceGdprApplies
    // The forced GDPR flag is stored only for 2xx answers.
    if(forceGdprApplies != null && responseCode in 200..299)
      ConsentUtil.setForceGdprApplies(context, forceGdprApplies)

    val responseStr = responseData.data

    when (requestType) {
      APIRequestType.INIT_SDK -> {
        try {
          // Any parse error here falls through to the null return at the end, so the caller gets
          // onFailed(0).
          val responseStatus = ResponseStatus(responseStr)
          val resultData = ResultData<PropertiesObj>()

          resultData.responseCode = responseCode
          resultData.responseStatus = responseStatus
          if (responseStatus.isSuccessful) {
            val jsonObject = JSONObject(responseStr)
            resultData.data = PropertiesObj(jsonObject.optJSONObject("data"))
          }

          return resultData
        }
        catch (ex: Exception) {
          KPLogger.e(TAG, "Error when trying to parse validate SDK: ${ex.message}")
        }
      }


      APIRequestType.LOAD_WATERFALL -> {
        val contentData = ContentData()
        // A 204 means an empty waterfall, so the ContentData stays undecoded. Non-2xx codes also
        // skip decoding but still return a result carrying the code.
        if (responseCode != HttpURLConnection.HTTP_NO_CONTENT && responseCode in 200..299)
          contentData.decodeResponse(responseStr)
        val resultData = ResultData<ContentData>()
        resultData.responseCode = responseCode
        resultData.data = contentData
        return resultData
      }


      else -> {}
    }

    // Reached by other request types and by an INIT_SDK response that failed to parse.
    return null
  }

}
