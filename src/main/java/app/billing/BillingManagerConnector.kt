/*
 * Connects channel calls to BillingManager. Each public method checks the optional
 * FragmentActivity and forwards the call to the matching BillingManager method. The library's
 * callbacks then become one map passed to ChannelResult.Result.reply. configure reaches
 * BillingManager.configuration only with a non-empty userId, a non-null activity and a non-empty
 * SKU list. buildDioInfo and buildSkuInfos turn plain string maps into the DioInfo and SkuInfo
 * objects that configuration takes. Purchase and product objects are turned into maps by
 * PurchaseMapper and ProductMapper, and the BillingResult helpers at the end build the status of
 * product queries.
 */
package app.billing

import android.text.TextUtils

import androidx.fragment.app.FragmentActivity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.library.common.billinglib.DioInfo
import com.android.library.common.billinglib.IapEvent
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.IapResultChanged
import com.android.library.common.billinglib.IapStorage
import com.android.library.common.billinglib.SkuInfo
import com.android.library.common.billinglib.data.BillingManager
import com.android.library.common.billinglib.data.IapGrade

import channel.ChannelResult

import log.LogUtil

import java.util.ArrayList
import java.util.Locale

/**
 * 针对Activity 进行封装 统一对接库的入口
 * 1.检查库的 configuration 相关参数获取，实例化
 * 2.对于 activity 是不是null 情况特殊处理
 */

object BillingManagerConnector {
    @JvmStatic
    lateinit var channelResult : ChannelResult

    /**
     * Registration is handed to BillingManager; this object keeps no reference to the listener.
     */
    @JvmStatic
    fun registerResultListener(listener: IapResultChanged) {
        BillingManager.registerIapResultChanged(listener)
    }

    /**
     * The buySkuDetailsFlutterChannel event with skuId and from is sent before the activity check,
     * so it is recorded even when no purchase flow starts. Verify success or failure replies with
     * purchaseCode and the mapped purchaseInfo. A user cancel replies only the code BillingManager
     * passes back. grade goes in as trialProduct.
     */
    @JvmStatic
    fun buySku(
        activity: FragmentActivity?, skuId: String, from: String, grade: IapGrade?,result :ChannelResult.Result
    ) {
        IapInfo.sendEvent(
            eventName = "buySkuDetailsFlutterChannel", param = mapOf(
                "skuId" to skuId, "from" to from
            )
        )
        if (activity != null) {
            // This flag is local to the call and captured by every callback below, so the caller
            // gets at most one reply even if BillingManager fires several callbacks or one of them
            // twice.
            var dispatched = false
            BillingManager.buySkuDetails(
                activity = activity,
                skuId = skuId, from = from, buyNotify = { purchaseInfo ->
                    if (!dispatched) {
                        dispatched = true
                        result.reply(mapOf("purchaseCode" to PurchaseCode.VerifySuccess.code,"purchaseInfo" to PurchaseMapper.toPurchaseMap(purchaseInfo)))
                    }
                }, verifyFailedNotify = { purchaseInfo ->
                    if (!dispatched) {
                        dispatched = true
                        result.reply(mapOf("purchaseCode" to PurchaseCode.VerifyFailed.code,"purchaseInfo" to PurchaseMapper.toPurchaseMap(purchaseInfo)))
                    }
                }, onUserCanceled = { purchaseCode ->
                    if (!dispatched) {
                        dispatched = true
                        result.reply(mapOf("purchaseCode" to purchaseCode))
                    }
                }, notifyBuyFailed = false, trialProduct = grade
            )
        } else {
            // With no activity, no flow starts, but the caller still gets a reply carrying
            // PurchaseCode.None.
            result.reply(mapOf("purchaseCode" to PurchaseCode.None.code))
        }
    }

    /**
     * 配置 iap
     */
    @JvmStatic
    fun configure(
        activity: FragmentActivity?,
        skuList: List<SkuInfo>,
        userId: String,
        dioInfo: DioInfo,
        iapEvent: IapEvent,
        iapStorage: IapStorage?
    ) {
        // The checks run in this order and return right after logging, so only the first failing
        // condition is logged and configuration is skipped. For example, an empty userId with a
        // null activity logs only the userId message.
        if (userId.isNullOrEmpty()) {
            logInfo("configuration userId isNullOrEmpty:$userId")
            return
        }
        if (activity == null) {
            logInfo("configuration activity is null")
            return
        }
        if(skuList.isEmpty()){
            logInfo("configuration skuList isEmpty")
            return
        }
        BillingManager.configuration(
            activity,
            skuList = skuList,
            userId = userId,
            dioInfo = dioInfo,
            iapEvent = iapEvent,
            iapStorage = iapStorage
        )

    }

    @JvmStatic
    fun queryProducts(activity: FragmentActivity?, result: ChannelResult.Result) {
        if (activity != null) {
            var dispatched = false
            BillingManager.queryProduct(activity = activity) { productInfos ->
                val productList = productInfos
                // A null or empty product list gives NETWORK_ERROR with a debug message, so zero
                // returned products look like a failed query to the caller. A non-empty list gives
                // OK with an empty message.
                val billingResult = createBillingResult(
                    if (productList.isNullOrEmpty()) BillingClient.BillingResponseCode.NETWORK_ERROR else BillingClient.BillingResponseCode.OK,
                    if (productList.isNullOrEmpty()) "productInfos isNullOrEmpty" else "",
                )
                val map = hashMapOf<String, Any>(
                    "billingResult" to ProductMapper.fromBillingResult(billingResult),
                    "productDetailsList" to ProductMapper.fromProducts(productList)
                )
                // Only the first product callback for this call is replied; any later ones are
                // dropped.
                if (!dispatched) {
                    dispatched = true
                    result.reply(map)
                }
            }
        } else {
            // The reply keeps the same two keys as the success path, carrying an ERROR result and
            // whatever ProductMapper builds from a null list.
            result.reply(
                mapOf<String, Any>(
                    "billingResult" to createErrorResult("activity is null"),
                    "productDetailsList" to ProductMapper.fromProductDetailsList(null)
                )
            )
        }
    }

    @JvmStatic
    fun restorePurchases(
        activity: FragmentActivity?,
        resultCallback: ChannelResult.Result
    ) {
        if (activity != null) {
            var dispatched = false
            // The outcomes map one to one: finish gives RestoreCode.Success with the mapped
            // purchases, error gives Failed, and no purchases gives NoPurchased.
            BillingManager.restorePurchases(activity,"RETORE",
                finishCallback = { purchaseInfos ->
                    if (!dispatched) {
                        dispatched = true
                        resultCallback.reply(
                            mapOf("restoreCode" to RestoreCode.Success.code,
                                "purchaseInfos" to PurchaseMapper.toPurchaseMaps(purchaseInfos))
                        )
                    }
                },
                errorCallback = {
                    if (!dispatched) {
                        dispatched = true
                        resultCallback.reply(
                            mapOf("restoreCode" to RestoreCode.Failed.code)
                        )
                    }
                },
                noPurchasedCallback = {
                    if (!dispatched) {
                        dispatched = true
                        resultCallback.reply(
                            mapOf("restoreCode" to RestoreCode.NoPurchased.code)
                        )
                    }
                }
            )
        } else {
            resultCallback.reply(RestoreCode.Failed.code)
        }
    }

    @JvmStatic
    fun retryOrder(
        activity: FragmentActivity?, orderId: String, from: String, result: ChannelResult.Result
    ) {
        if (activity != null) {
            var dispatched = false
            // orderId is passed as the internal order id and from as the iap source. Success
            // replies VerifySuccess with the mapped purchase, while failure replies only the
            // VerifyFailed code.
            BillingManager.retryFailedOrder(
                activity = activity, internalOrderId = orderId, iapSource = from,
                successNotify = { purchaseInfo ->
                    if (!dispatched) {
                        dispatched = true
                        result.reply(
                            mapOf(
                                "purchaseCode" to PurchaseCode.VerifySuccess.code,
                                "purchaseInfo" to PurchaseMapper.toPurchaseMap(purchaseInfo)
                            )
                        )
                    }
                }, failedNotify = {
                    if (!dispatched) {
                        dispatched = true
                        result.reply(
                            mapOf(
                                "purchaseCode" to PurchaseCode.VerifyFailed.code,
                            )
                        )
                    }
                }, verifyFromService = false
            )
        } else {
            result.reply(
                mapOf(
                    "purchaseCode" to PurchaseCode.None.code
                )
            )
        }
    }

    @JvmStatic
    fun buildDioInfo(dioInfo: Map<String, String>): DioInfo {
        // A missing or empty language falls back to the device locale's language code. For
        // example, an empty value on a device set to English yields "en". host has no fallback, so
        // a map without a host key throws NullPointerException at the !! below.
        val language = dioInfo["language"]
        return DioInfo(
            language = if (TextUtils.isEmpty(language)) Locale.getDefault().language else language!!,
            host = dioInfo["host"]!!,
            businessUA = null
        )
    }

    @JvmStatic
    fun buildSkuInfos(data: List<Map<String, String>>): MutableList<SkuInfo> {
        // The output keeps the input order, one SkuInfo per map. Missing skuType or skuId keys are
        // passed on as null, and an empty input gives an empty list.
        val skuInfos: MutableList<SkuInfo> = ArrayList(data.size)
        data.forEach {
            skuInfos.add(SkuInfo(it["skuType"], it["skuId"]))
        }
        return skuInfos
    }

    fun logInfo(msg: String) {
        LogUtil.info("[IAP]", "in BillingManagerConnector : $msg")
    }


    /**
     * Builds a BillingResult locally, so queryProducts can report a status without one from
     * BillingClient. The two helpers below fix the code to ERROR or OK.
     */
    fun createBillingResult(responseCode: Int, msg: String): BillingResult {
        return BillingResult.newBuilder()
            .setResponseCode(responseCode).setDebugMessage(msg).build()
    }

    fun createErrorResult(errMsg: String): BillingResult {
        return createBillingResult(BillingClient.BillingResponseCode.ERROR, errMsg)
    }

    fun createSuccessResult(): BillingResult {
        return createBillingResult(BillingClient.BillingResponseCode.OK, "")
    }
}
