package com.cymevia.sdk.server

import org.json.JSONObject

/**
 * The "status" of a server body; anything but "success", a missing body included, is not
 * successful.
 */
class ResponseStatus(body: String?) {
  /**
   * Text that is not JSON throws JSONException here; a body without "status" gives null.
   */
  val status: String? = body?.let { JSONObject(it).optString("status", null) }

  val isSuccessful: Boolean
    get() = "success".equals(status, ignoreCase = true)
}
