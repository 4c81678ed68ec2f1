/*
 * Defines the SDK's error, which carries a numeric code and a message; Type pairs common failures
 * with their message and code so an error can be raised from a single argument.
 */
package com.cymevia.sdk

/**
 * This class is in charge of all error returned from the SDK.
 * KPError has:
 *      ⁍ code : The error code
 *      ⁍ message : The error message
 */
class KPError  : Exception {
    val code: Int
    override val message: String

    constructor(code: Int, message: String) : super(message) {
        this.code = code
        this.message = message
    }

    /**
     * Copies code and message from the enum entry, so loadFailedBadResponse yields code 10403 with
     * the message "Load failed".
     */
    constructor(errorType: KPError.Type) : this(errorType.code, errorType.message)

    /**
     * Produces, for example, "code::10404 message::No offers" for an error built from noOffer.
     */
    override fun toString(): String = "code::$code message::$message"

    companion object {
        const val GENERAL_ERROR = 100
        const val NETWORK_ERROR = 101
        const val SDK_INIT_ERROR_CODE = 1000
        const val SDK_INIT_PARSING_ERROR_CODE = 1001
        const val LOAD_ERROR = 10400
        const val LOAD_FAILED_BAD_RESPONSE = 10403
        const val LOAD_FAILED_WEB_VIEW_INIT = 10405
        const val NO_FILL = 10404
        const val SHOW_ERROR = 10500
        const val NEWER_LOAD_REQUEST = 10414
        const val INSTANCE_ALREADY_LOADING = 10415
        const val BID_WIN_NOT_CONFIRMED = 10415
        const val BID_EXPIRED = 10416
        const val BID_CLOSED = 10417
    }

    /**
     * The properties are var, so assigning a new message or code changes it for every later error
     * built from that entry.
     */
    enum class Type(var message: String, var code: Int) {
        general("General error", KPError.GENERAL_ERROR),
        network("Network error", KPError.NETWORK_ERROR),
        loadFailed("Load failed", KPError.LOAD_ERROR),
        loadFailedBadResponse("Load failed", KPError.LOAD_FAILED_BAD_RESPONSE),
        loadFailedWebViewInit("Failed to init WebView", KPError.LOAD_FAILED_WEB_VIEW_INIT),
        noOffer("No offers", KPError.NO_FILL),
        showFailed("Show failed", KPError.SHOW_ERROR),
        newerLoadRequest("A newer load request is processed", KPError.NEWER_LOAD_REQUEST),
        instanceAlreadyLoading("Instance already loading", KPError.INSTANCE_ALREADY_LOADING),
    }
}
