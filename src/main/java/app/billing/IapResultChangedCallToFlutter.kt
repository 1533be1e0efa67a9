/*
 * Reports each purchase result change to Flutter as one map, launching the channel call on the
 * main dispatcher whatever thread the billing library calls from.
 */
package app.billing

import channel.FlutterChannel
import com.android.library.common.billinglib.IapResultChanged
import com.android.library.common.billinglib.PurchaseInfo
import com.android.library.common.billinglib.data.IapResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// 主动调用 Flutter 的方法

internal class IapResultChangedCallToFlutter(private val channel: FlutterChannel): IapResultChanged {

    override fun onIapResultChanged(iapResult: IapResult, purchaseInfo: PurchaseInfo?) {
        // 确保调用切换到主线程
        GlobalScope.launch(Dispatchers.Main) {
            val map = mutableMapOf<String, Any?>(
                    "iapResult" to toVipResultMap(iapResult)
            )
            // The purchaseInfo key is added only when a purchase is given; otherwise Flutter
            // receives just iapResult.
            purchaseInfo?.toPurchaseMap()?.also {
                map["purchaseInfo"] = it
            }

            channel.invokeMethod("BillingManager#IapResultChanged(IapResult)",  map)
        }
    }

}
