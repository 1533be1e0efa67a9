/*
 * Converts purchase and VIP results from the billing library into plain string-keyed maps for the
 * channel replies. Nested purchase and product objects are converted by ProductMapper and
 * SkuDetailsMapper.
 */
package app.billing

import com.android.library.common.billinglib.PurchaseInfo
import com.android.library.common.billinglib.data.IapResult

object PurchaseMapper {

    @JvmStatic
    fun toPurchaseMaps(purchases: List<PurchaseInfo>): List<Map<String, Any?>> {
        // Keeps the input order, one map per purchase; an empty list gives an empty list.
        return ArrayList<Map<String, Any?>>().apply {
            purchases.forEach {
                add(toPurchaseMap(it))
            }
        }
    }

    @JvmStatic
    fun toPurchaseMap(info: PurchaseInfo): Map<String, Any?> {
        // The productDetails entry comes from skuDetails when that is present, otherwise from
        // productDetails.productDetails, so one key carries either shape.
        return mapOf(
            "orderId" to info.orderId,
            "productId" to info.productId,
            "price" to info.price,
            "productNum" to info.productNum,
            "currency" to info.currency,
            "ifBuyOut" to info.ifBuyOut,
            "purchaseTime" to info.purchaseTime,
            "purchaseToken" to info.purchaseToken,
            "token" to info.token,
            "revenue" to info.revenue,
            "quantity" to info.quantity,
            "purchase" to ProductMapper.fromPurchase(info.purchase),

            "productDetails" to
                    (if (info.productDetails.skuDetails != null)
                        SkuDetailsMapper.fromSkuDetails(info.productDetails.skuDetails)
                    else
                        ProductMapper.fromProductDetails(info.productDetails.productDetails))
        )
    }

    @JvmStatic
    fun toVipResultMap(result: IapResult): Map<String, Any?> {
        // A null expire time becomes 0L and a null product id becomes an empty string, so these
        // two values are never null in the map.
        return mapOf(
            "isSuccess" to result.isVip(),
            "expire_time" to (result.getExpireTime() ?: 0L),
            "hasVipRecord" to result.getHasVipRecord(),
            "productId" to result.getProductId().orEmpty(),
        )
    }
}
