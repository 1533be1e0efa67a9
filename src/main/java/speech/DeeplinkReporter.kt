package speech

import android.util.Log

/**
 * Reports each deep link the app is opened with.
 */
object DeeplinkReporter {
    @JvmStatic
    fun report(uri: String) {
        Log.i("DeeplinkReporter", "report: $uri")
    }
}
