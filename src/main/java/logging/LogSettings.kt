package logging

/**
 * The switch of LogUtil's output.
 */
object LogSettings {
    @Volatile
    private var enabled = true

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}
