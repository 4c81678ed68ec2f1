package net.dorlebex.sdk

/**
 * An error the SDK reports to the app: its code and message.
 */
class DorlebexError(val errorCode: Int, val message: String) {
    /**
     * Code 3 with message "timeout" gives "code::3 message::timeout".
     */
    override fun toString(): String = "code::$errorCode message::$message"
}
