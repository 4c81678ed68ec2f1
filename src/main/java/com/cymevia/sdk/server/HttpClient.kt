/*
 * Sends form-style HTTP requests with HttpURLConnection and returns the status code and, on
 * success, the body as a ResponseData. makeGetConnection appends the values to the URL's query
 * string, sets access and user-agent headers and can read a forced-GDPR header, while
 * makePostConnection writes the same encoding into the body. Both refuse plain http outside a
 * multi-environment setup, log IOExceptions instead of throwing them and disconnect in finally.
 * Callers reach the single shared instance through instance.
 */
package com.cymevia.sdk.server

import android.content.ContentValues
import android.net.Uri
import com.cymevia.general.utils.KPLogger
import com.cymevia.sdk.utils.TestUtils
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

class HttpClient private constructor() {

  /**
   * Joins the entries as key=value pairs separated by '&', in ContentValues iteration order, URL
   * encoding only the values.
   */
  private fun getPostDataString(params : ContentValues) : String {
    val stringBuilder = StringBuilder()
    var first = true
    val keys = params.keySet()
    for (key in keys){
      if (first) {
        first = false
      }
      else
        stringBuilder.append("&")

      stringBuilder.append(key).append("=").append(Uri.encode(params.getAsString(key)))

    }

    return stringBuilder.toString()
  }

  fun makeGetConnection(url : String, contentValues: ContentValues?, readGDPRHeaders : Boolean) : ResponseData {
    val responseData = ResponseData()

    if(!TestUtils.isMultiEnv() && url.startsWith("http://")) {
      responseData.responseCode = 461 //http is not allowed
      return responseData
    }

    val httpURL = StringBuilder(url)
    if (contentValues != null && contentValues.size() > 0) {
      val firstParam = url.indexOf('?') <= 0//no separator at all
      if(firstParam)
        httpURL.append("?")

      val iterator: Iterator<String> = contentValues.keySet().iterator()
      if ((firstParam || url.endsWith("&")) && iterator.hasNext()){
        val key = iterator.next()
        httpURL.append(key).append("=").append(Uri.encode(contentValues.getAsString(key)))
      }

      while (iterator.hasNext()){
        val key = iterator.next()
        httpURL.append("&").append(key).append("=").append(Uri.encode(contentValues.getAsString(key)))
      }
    }

    var urlConnection: HttpURLConnection? = null
    try {
      urlConnection = URL(httpURL.toString()) //Connect
        .openConnection() as HttpURLConnection

      urlConnection.requestMethod = "GET"
      urlConnection.setRequestProperty("Content-length", "0")
      urlConnection.useCaches = false
      urlConnection.allowUserInteraction = false
      // Connecting and reading each time out after 10 seconds, which surfaces as an IOException
      // handled below.
      urlConnection.connectTimeout = 10000
      urlConnection.readTimeout = 10000
      urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
      // Access-Key is formed as publisher_id::access_token from the request's own values.
      urlConnection.setRequestProperty("Access-Key", "${contentValues?.getAsString("publisher_id")}::${contentValues?.getAsString("access_token")}")
      if(contentValues != null && contentValues.containsKey("User-Agent"))
        urlConnection.setRequestProperty("User-Agent", contentValues.getAsString("User-Agent"))
      urlConnection.connect()

      val responseCode = urlConnection.responseCode
      responseData.responseCode = responseCode
      if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT) { //HTTP_NO_CONTENT means empty waterfall

        if(readGDPRHeaders){
          // Header names are compared without case, and the first match sets forceGdprApplies,
          // read as an int that falls back to 1 when the value does not parse. The status line
          // comes back under a null key, which never matches.
          val headers : Map<String?, List<String>>?= urlConnection.headerFields
          val keyIterator = headers?.keys?.iterator()
          if(keyIterator != null){
            while (keyIterator.hasNext()){
              val key = keyIterator.next()
              if (APIManager.GDPR_APPLIES_HEADER_KEY.equals(key, true)){
                responseData.forceGdprApplies = urlConnection.getHeaderFieldInt(key, 1)
                break
              }
            }
          }
        }

        // The body is read only for 200 and 204; any other code leaves data unset and is logged
        // with the base URL.
        responseData.data = StreamToStringConverter.readStream(BufferedInputStream(urlConnection.inputStream), null, false)
      }
      else {
        KPLogger.e("Server response $responseCode for request:\n$url")
      }
    }
    catch (ex: IOException) {
      KPLogger.e(" \n" +
          "                    IO Exception GET request! \n" +
          "                    " + ex.message)
    }
    finally {
      urlConnection?.disconnect()
    }

    return responseData
  }

  fun makePostConnection(url : String, contentValues: ContentValues) : ResponseData {
    val responseData = ResponseData()

    if(!TestUtils.isMultiEnv() && url.startsWith("http://")) {
      responseData.responseCode = 461 //http is not allowed
      return responseData
    }

    var urlConnection: HttpURLConnection? = null
    try {
      urlConnection = URL(url) //Connect
        .openConnection() as HttpURLConnection

      urlConnection.requestMethod = "POST"

      // A chunk length of 0 selects the default chunk size, so the body is streamed without a
      // Content-Length.
      urlConnection.setChunkedStreamingMode(0)
      urlConnection.useCaches = false
      urlConnection.allowUserInteraction = false
      urlConnection.connectTimeout = 10000
      urlConnection.readTimeout = 10000
      urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
      urlConnection.doInput = true
      urlConnection.doOutput = true

      //Send request
      val outputStream = BufferedOutputStream(urlConnection.outputStream)
      val writer = BufferedWriter(OutputStreamWriter(outputStream, "UTF-8"))
      // Values are URL encoded, as in the GET query string.
      writer.write(getPostDataString(contentValues))
      writer.flush()
      writer.close()
      outputStream.close()

      urlConnection.connect()

      val responseCode = urlConnection.responseCode
      responseData.responseCode = responseCode

      // Unlike GET, only 200 reads a body here.
      if(responseCode == HttpURLConnection.HTTP_OK)
        responseData.data = StreamToStringConverter.readStream(BufferedInputStream(urlConnection.inputStream), null, false)
    }
    catch (ex: IOException) {
      KPLogger.e(" \n" +
          "                IO Exception POST request! \n" +
          "                " + ex.message)
    }
    finally {
      // Disconnecting also releases the request's streams when writing or reading threw.
      urlConnection?.disconnect()
    }

    return responseData
  }

  companion object {
    /**
     * Synchronized lazy init creates one HttpClient for all callers; the class holds no fields, so
     * sharing it carries no state between requests.
     */
    val instance: HttpClient by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
      HttpClient()
    }
  }

  enum class RequestType {
    GET, POST
  }
}
