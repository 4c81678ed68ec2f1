/*
 * Gives one shared OMService that names Dorlebex and its SDK version as the measurement partner.
 */
package net.dorlebex.omid

import com.cymevia.sdk.omid.OMService
import net.dorlebex.sdk.Dorlebex

/**
 * Open Measurement in Dorlebex's name.
 */
class DorlebexOMService private constructor() : OMService("Dorlebex", Dorlebex.SDK_VERSION) {
    companion object {
        /**
         * Built on first access; Kotlin's lazy is synchronized by default.
         */
        val instance: DorlebexOMService by lazy { DorlebexOMService() }
    }
}
