package logging

/**
 * The app's log helper.
 */
object LogUtil {
    /** Starts with output on; LogSettings may turn it off after. */
    @JvmStatic
    fun init() {
        LogSettings.setEnabled(true)
    }
}
