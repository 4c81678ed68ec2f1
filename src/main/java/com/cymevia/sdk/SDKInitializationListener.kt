/*
 * Receives the outcome of SDK start-up: success, or an error message.
 */
package com.cymevia.sdk

interface SDKInitializationListener {
    fun onInitSuccess()
    fun onInitError(message: String)
}
