/*
 * Forwards billing library events to Flutter over the channel, each call launched as a coroutine
 * on the main dispatcher, so the caller returns at once whatever thread it is on. Purchases are
 * flattened into a plain map of five keys, and generic events carry their name plus an optional
 * string map.
 */
package app.billing

import channel.FlutterChannel
import com.android.library.common.billinglib.IapEvent
import com.android.library.common.billinglib.PurchaseInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// 主动调用 Flutter 的方法

internal open class IapEventCallToFlutter(
    private val channel: FlutterChannel,
    // AdjustId 本地字段
    override var purchaseAdjustId: String
): IapEvent {

    override fun logPurchase(from: String, purchaseInfo: PurchaseInfo) {
        GlobalScope.launch(Dispatchers.Main) {
            channel.invokeMethod("IapEvent#logPurchase(String,PurchaseInfo)", mutableMapOf(
                "from" to from,
                "orderId" to purchaseInfo.orderId,
                "currency" to purchaseInfo.currency,
                "price" to purchaseInfo.price,
                "productId" to purchaseInfo.productId,
            ))
        }
    }

    override fun onEvent(eventName: String, eventMap: Map<String, String>?) {
        GlobalScope.launch(Dispatchers.Main) {
            val eventMapData = mutableMapOf<String, Any?>("eventName" to eventName)
            // The eventMap key is left out entirely when no map is given, rather than being sent
            // as null.
            if (eventMap != null) {
                eventMapData["eventMap"] = eventMap
            }
            channel.invokeMethod("IapEvent#onEvent(String,EventMap)",  eventMapData)
        }
    }

}
