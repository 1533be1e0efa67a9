/*
 * Turns a channel result into a single string callback: the returned string, or empty for null, an
 * error or an unimplemented method.
 */
package app.billing

import channel.FlutterChannel

internal class GetStringCallback(private val callBack: (result: String) -> Unit) : FlutterChannel.Result {

    override fun success(result: Any?) {
        val ret = result as String?
        callBack.invoke(ret ?: "")
    }

    override fun error(errorCode: String, message: String?, details: Any?) {
        callBack.invoke("")
    }

    override fun notImplemented() {
        callBack.invoke("")
    }
}
