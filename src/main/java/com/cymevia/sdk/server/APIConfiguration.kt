/*
 * Defines the server-call settings that each configuration subclass supplies: URLs and parameter
 * sets for SDK init, waterfall, signal data and web view. It also provides a session id that is
 * looked up once and then cached.
 */
package com.cymevia.sdk.server

import android.content.ContentValues
import android.content.Context
import com.cymevia.general.utils.Utils

abstract class APIConfiguration {

  var mSessionId : String? = null

  abstract fun getBasicParameters(context : Context) : ContentValues
  abstract fun getInitSDKUrl(context: Context) : String
  abstract fun getSignalData(context : Context) : ContentValues
  abstract fun getWaterfallParameters(context : Context) : ContentValues
  abstract fun getWaterfallUrl(context: Context) : String
  abstract fun getWebViewParameters(context : Context) : ContentValues

  protected fun setSessionIfa(context : Context, contentValues: ContentValues){
    contentValues.put("ifa", getSessionId(context))
    contentValues.put("ifa_type" , "sessionid")
  }

  /**
   * The id is fetched from Utils once and reused, so every request built through this instance
   * carries the same session id as its ifa.
   */
  protected fun getSessionId(context: Context) : String {
    if(mSessionId == null)
      mSessionId = Utils.getSessionId(context)

    return mSessionId!!
  }



}
