/*
 * Wraps one Open Measurement ad session so callers can start and finish it.
 */
package com.cymevia.sdk.omid

import com.iab.omid.library.dorlebex.adsession.AdSession

/**
 * One measured ad session.
 */
class OMSessionAdapter(private val adSession: AdSession) {
    fun start() {
        adSession.start()
    }

    fun finish() {
        adSession.finish()
    }
}
