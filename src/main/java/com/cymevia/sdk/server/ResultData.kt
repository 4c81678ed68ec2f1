package com.cymevia.sdk.server

/**
 * A parsed server answer: its HTTP code, the status the body gave, and the payload.
 */
class ResultData<T> {
  /**
   * 0 until set; the body's own status is kept apart in responseStatus.
   */
  var responseCode: Int = 0
  var responseStatus: ResponseStatus? = null
  var data: T? = null
}
