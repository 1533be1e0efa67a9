/*
 * Stores and reads billing strings through Flutter, with each channel call launched on the main
 * dispatcher.
 */
package app.billing

import android.content.Context
import channel.FlutterChannel
import com.android.library.common.billinglib.DefaultStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// 主动调用 Flutter 的方法

internal class IapStorageCallToFlutter(private val channel: FlutterChannel, context: Context) : DefaultStorage(context) {

    override fun getString(key: String?, defaultValue: String?, callBack: (String) -> Unit) {
        GlobalScope.launch(Dispatchers.Main) {
            // Errors, missing handlers and null answers reach the callback as an empty string.
            channel.invokeMethodWithResult("IapStorage#getString(String)String",  key,GetStringCallback(callBack))
        }
    }

    override fun putString(key: String?, value: String?) {
        GlobalScope.launch(Dispatchers.Main) {
            // Null or empty keys or values are dropped silently; otherwise one single-entry map is
            // sent.
            if (!key.isNullOrEmpty() && !value.isNullOrEmpty()) {
                channel.invokeMethod("IapStorage#putString(String,String)",  mutableMapOf(key to value))
            }
        }
    }

}
