/*
 * Holds process-wide billing state in a singleton. init stores the context, user id, network info,
 * event sink and storage, and must run before anything reads the lateinit fields or
 * defaultRequestParams. Failed orders are kept in IapStorage as one JSON array of serialized
 * PurchaseInfo strings under a fixed key. Every read goes through the asynchronous getString
 * callback, and each add or delete rewrites the whole list. The VIP result is cached in memory and
 * persisted as JSON. iapResultInit loads it once, converting the older stored field names first.
 */
package com.android.library.common.billinglib

import android.annotation.SuppressLint
import android.content.Context

import androidx.annotation.MainThread

import com.android.library.common.billinglib.data.IapResult
import com.android.library.common.billinglib.data.LocalVipStateData
import com.android.library.common.billinglib.gson.GsonUtil

import app.util.AppVersion

@SuppressLint("StaticFieldLeak")
object IapInfo {
    lateinit var context: Context
        private set

    var packageName = ""
        private set
    var userId = ""
        private set

    @JvmField
    var useOldQueryProduct = false
    var enableRestoreHintToast = true

    lateinit var dioInfo: DioInfo
        private set
    var iapEvent: IapEvent = EmptyIapEvent()
        private set
    private var purchaseAdjustId = ""
    private var host = ""

    var logger = Logger()
        private set
    private var localVipStateData: IapResult? = null
    /**
     * Built once on first access, so it keeps packageName, userId and language as they are at that
     * moment. Reading it before init throws, and a later init does not refresh it.
     */
    val defaultRequestParams by lazy {
        mapOf(
            "version" to AppVersion.getVersionCode(context).toString(),
            "cp" to packageName,
            "platform" to PLANT_FORM,
            "userId" to userId,
            "language" to dioInfo.language,
        )
    }
    lateinit var iStorage: IapStorage
        private set
    private var iapResult: IapResult? = null
    var iapResultChanged: IapResultChanged? = null


    fun init(
        context: Context,
        userId: String,
        dioInfo: DioInfo,
        iapEvent: IapEvent,
        iStorage: IapStorage,
        iapResultChanged: IapResultChanged? = null
    ) {
        this.userId = userId
        this.context = context
        this.packageName = context.packageName
        this.dioInfo = dioInfo
        this.iapEvent = iapEvent
        this.iStorage = iStorage
        this.iapResultChanged = iapResultChanged
    }

    fun saveFailedOrderList(list: List<String>) {
        iStorage.putString(SP_KEY_FAILED_ORDER, GsonUtil.toJsonString(list))
    }

    fun deleteFailedOrder(orderId: String) {
        getFailedOrder { list ->
            if (list != null) {
                // Entries that fail to parse are dropped along with the ones matching orderId. The
                // remaining strings keep their order and replace the stored list. A null list
                // leaves storage unchanged.
                val orders = list.mapNotNull { orderString ->
                    val purchaseInfo = orderString.toPurchaseInfo() ?: return@mapNotNull null
                    if (purchaseInfo.orderId == orderId) {
                        logger.debug("delete retry order orderId : ${purchaseInfo.orderId} ")
                        return@mapNotNull null
                    }
                    orderString
                }
                saveFailedOrderList(orders)
            }
        }
    }

    /*删除已经校验成功的订单*/
    @MainThread
    fun deleteFailedOrders(orderStrings: List<String>, orderString: List<String>) {
        try {
            // Ignores what is currently stored and saves orderStrings minus every entry in
            // orderString. For example, [a, b, c] minus [b] stores [a, c].
            val orders = orderStrings.filter { !orderString.contains(it) }
            logger.info("从失败订单列表中删除已校验成功的订单")
            saveFailedOrderList(orders)
        } catch (_: Exception) {
        }
    }


    fun getFailedOrder(callBack: (List<String>?) -> Unit) {
        // A null stored value is parsed as an empty string.
        iStorage.getString(SP_KEY_FAILED_ORDER, "") { json ->
            callBack(GsonUtil.parseArray(json ?: "", String::class.java))
        }
    }

    fun getFailedOrderPurchaseInfo(orderId: String, callBack: (PurchaseInfo?) -> Unit) {
        getFailedOrder { list ->
            if (list != null) {
                list.forEach {
                    val purchaseInfo = it.toPurchaseInfo() ?: return@forEach
                    if (purchaseInfo.orderId == orderId) {
                        callBack(purchaseInfo)
                        // Leaves the storage lambda so callBack runs exactly once, with the first
                        // match, and the trailing null callback is skipped.
                        return@getFailedOrder
                    }
                }
                callBack(null)
            } else
                callBack(null)
        }
    }

    fun saveFailedOrder(orderString: String) {
        getFailedOrder { list ->
            if (list != null) {
                if (!list.contains(orderString)) {
                    logger.debug("add retry order : $orderString")
                    // The new order goes to the front, so the list stays newest-first. An
                    // identical string already in the list is not added again.
                    val orders = ArrayList<String>()
                    orders.add(orderString)
                    orders.addAll(list)
                    saveFailedOrderList(orders)
                }
            } else {
                val orders = ArrayList<String>()
                orders.add(orderString)
                saveFailedOrderList(orders)
            }
        }
    }

    fun logPurchase(purchaseInfo: PurchaseInfo, openFrom: String) {
        iapEvent.logPurchase(openFrom, purchaseInfo)
    }


    fun setLogLevel(logLevel: LogLevel) {
        logger.setLogLevel(logLevel)
    }

    fun getHost(): String {
        return dioInfo.host
    }

    fun getPurchaseAdjustId(): String {
        return iapEvent.purchaseAdjustId
    }

    fun setIapResult(localVipStateData: IapResult?) {
        // A null argument is ignored, so this never clears the result. A non-null value replaces
        // the cache and is persisted under IS_VIP.
        if (localVipStateData != null) {
            this.localVipStateData = localVipStateData
            iStorage.putString(IS_VIP, GsonUtil.toJsonString(localVipStateData))
            iapResult = localVipStateData
        }
    }


    fun getIapResult(): IapResult? {
        // Returns only the in-memory value, which is null until setIapResult or iapResultInit's
        // storage callback has set it.
        return localVipStateData
    }

    fun sendEvent(event: String) {
        iapEvent.onEvent(event)
    }

    fun sendEvent(event: String, key: String, value: String) {
        iapEvent.onEvent(event, mapOf(key to value))
    }

    fun sendEvent(event: String, eventMap: Map<String, String>) {
        iapEvent.onEvent(event, eventMap)
    }


    fun iapResultInit() {
        // Loads from storage only when nothing is cached, so a value already set by setIapResult
        // is kept.
        if (localVipStateData == null) {
            getIapResult1 {
                localVipStateData = it
            }
        }
    }

    private fun getIapResult1(callBack: (IapResult?) -> Unit) {
        // The presence of isUserServerMode marks the older layout. Its raw text is rewritten by
        // string replacement (isVip to vip, isUserServerMode to hasVipRecord), saved back and then
        // parsed as IapResult.
        iStorage.getString(IS_VIP, "") { iapJson ->
            if (iapJson != null && iapJson.contains("isUserServerMode")) {
                //兼容之前的结构
                val localVipStateData = GsonUtil.parseObject(iapJson, LocalVipStateData::class.java)
                var result: IapResult? = null
                if (localVipStateData != null) {
                    val json = iapJson.replace("isVip", "vip")
                        .replace("isUserServerMode", "hasVipRecord")
                    iStorage.putString(IS_VIP, json)
                    result = GsonUtil.parseObject(json, IapResult::class.java)
                }
                // If the old layout fails to parse, null is returned and nothing is written back.
                callBack(result)
            } else {
                callBack(GsonUtil.parseObject(iapJson, IapResult::class.java))
            }
        }
    }

    private const val IS_VIP = "is_vip"
    /**
     * Sent as the platform value in defaultRequestParams.
     */
    private const val PLANT_FORM = "1"
    private const val SP_KEY_FAILED_ORDER = "sp_key_failed_order"
}
