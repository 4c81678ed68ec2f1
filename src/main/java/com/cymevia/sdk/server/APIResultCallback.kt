package com.cymevia.sdk.server

/**
 * The answer to one server request: a 2xx result, or the failing response code (0 when there was
 * no usable answer).
 */
interface APIResultCallback<T> {
  /**
   * T is not used here; the payload arrives as ResultData<*> and callers cast it.
   */
  fun onServerResult(resultData: ResultData<*>)
  fun onFailed(errorCode: Int)
}
