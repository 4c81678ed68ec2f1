/*
 * Declares an empty final class with no fields or methods.
 */
package com.cymevia.sdk.consent.iabtcf.decoder;

public final class DecoderHelperThree {
}
