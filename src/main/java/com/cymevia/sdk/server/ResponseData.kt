package com.cymevia.sdk.server

/**
 * A raw server answer: the HTTP code, the body, and the forced GDPR flag when the server sent one.
 */
class ResponseData {
  var responseCode: Int = 0
  var data: String? = null
  /**
   * Null when the server sent no forced flag, unlike responseCode's default of 0.
   */
  var forceGdprApplies: Int? = null
}
