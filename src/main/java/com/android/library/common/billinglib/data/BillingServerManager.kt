/*
 * Talks to the billing backend over Retrofit: it builds one HTTP client from IapInfo settings and
 * offers calls to verify, complete, restore and report purchases, fetch an upgrade or downgrade
 * strategy, and sync the user's VIP state. The single instance is reached through instance, and
 * every request goes through the shared service field, so if building the client failed, each call
 * does nothing or returns null. Blocking calls use execute and return values to the caller. The
 * rest use enqueue with RequestCallback and report results through IapInfo events, logs and
 * listeners. After a successful user sync, stored failed orders are checked again with
 * retryFailedOrder, and the ones the server accepts are deleted.
 */
package com.android.library.common.billinglib.data

import android.os.Build
import android.text.TextUtils
import androidx.annotation.WorkerThread
import com.android.billingclient.api.Purchase
import com.android.library.common.billinglib.Billing
import com.android.library.common.billinglib.BillingUtil
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo
import com.android.library.common.billinglib.gson.GsonUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.BaseResponse
import network.RequestCallback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit

class BillingServerManager private constructor() {
    /**
     * Set only by buildRetrofitClient; stays null if building threw.
     */
    private var mRetrofit: Retrofit? = null
    /**
     * Every request method calls through this with ?., so a null service turns each request into a
     * no-op or a null result.
     */
    private var service: BillingService? = null
    private val httpLoggingInterceptor: HttpLoggingInterceptor = HttpLoggingInterceptor()

    init {
        buildRetrofitClient()
    }

    object SingletonInstance {
        /**
         * Created once, on the first access to SingletonInstance, and its init builds the Retrofit
         * client at that moment.
         */
        val INSTANCE = BillingServerManager()
    }

    /**
     * Any exception here is only printed, which leaves mRetrofit and service null. For example,
     * Retrofit's baseUrl throws if IapInfo.host is not a valid URL or its path does not end in
     * "/".
     */
    private fun buildRetrofitClient() {
        try {
            // The logging interceptor is still added to the chain, but at level NONE it logs
            // nothing.
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE)
            val retrofitBuilder = Retrofit.Builder()
                .baseUrl(IapInfo.host)
                .addConverterFactory(GsonConverterFactory.create())
            val okHttpBuilder = OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(httpLoggingInterceptor)
            // Extra interceptors from IapInfo.dioInfo are added after the logging one, and OkHttp
            // runs application interceptors in the order they were added.
            IapInfo.dioInfo.interceptors?.let { interceptors ->
                interceptors.forEach {
                    okHttpBuilder.addInterceptor(it)
                }
            }
            mRetrofit = retrofitBuilder
                .client(okHttpBuilder.build())
                .build()
            service = mRetrofit?.create(BillingService::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shared by requestVerifyPurchaseOrder and retryFailedOrder, so a first verification and a
     * later retry send the same JSON shape. The firebase id is read from Billing at call time, not
     * taken from the stored PurchaseInfo.
     */
    private fun createVerifyOrderRequestBody(purchaseInfo: PurchaseInfo): RequestBody {
        val requestData =  AndroidVerifyOrderData(
            orderId = purchaseInfo.orderId,
            currency = purchaseInfo.currency,
            purchaseTime = purchaseInfo.purchaseTime,
            firebaseid = Billing.getInstance().currentFirebaseId,
            price = purchaseInfo.price,
            ifBuyOut = purchaseInfo.ifBuyOut,
            productId = purchaseInfo.productId,
            token = purchaseInfo.token,
            purchaseToken = purchaseInfo.purchaseToken,
            productNum = purchaseInfo.productNum,
            quantity = purchaseInfo.quantity,
            revenue = purchaseInfo.revenue
        )
        // The request wrapper gets null as its second argument; only the order data is filled in.
        return RequestBody.create(MediaType.parse("application/json"), GsonUtil.toJsonString(IapVerifyOrderRequest(requestData, null)))
    }

    /**
     * Counts down from 5, and the attempt number in the logs is 5 - retryIndex. With the start
     * value of 5, attempts are logged as 0 through 4, and when retryIndex reaches 0 the method
     * logs a final failure (number 5) and stops without another request.
     */
    internal fun requestCompleteOrderTryTime(retryIndex: Int, body: RequestBody, orderId: String, from: String) {
        if (retryIndex <= 0) {
            IapInfo.logger.info("请求关闭订单失败 第${5 - retryIndex}次请求关闭订单  orderId:${orderId}")
            IapInfo.logger.info("结束请求关闭订单 orderId:${orderId}")
            return
        }
        IapInfo.logger.info("第${(5 - retryIndex)}次请求关闭订单 orderId:${orderId}")
        // Asynchronous: this returns at once, and a retry happens only from onFail, so at most one
        // request per order is in flight at a time.
        service?.orderComplete(IapInfo.defaultRequestParams, body)
            ?.enqueue(object : RequestCallback<IapOrderCompleteResponse>() {
                override fun onFail(code: Int, msg: String?, throwable: Throwable?) {
                    IapInfo.sendEvent(
                        "IAPCompletePurchaseError", mapOf(
                            "errorDesc" to "onFail",
                            "errorText" to (msg ?: "network error"),
                            "orderId" to orderId,
                            "retryCount" to (5 - retryIndex).toString(),
                            "from" to from
                        )
                    )
                    IapInfo.logger.info("请求关闭订单失败:网络错误 第${(5 - retryIndex)}次请求关闭订单 orderId:${orderId} \n" +
                            "正在重试请求关闭订单...")
                    // Reuses the same RequestBody for the next attempt. There is no delay between
                    // attempts.
                    requestCompleteOrderTryTime(retryIndex - 1, body, orderId, from)
                }
                // The response content is not checked; any success callback ends the retry chain.
                override fun onSuccess(response: IapOrderCompleteResponse) {
                    IapInfo.logger.info("请求关闭订单成功 第${(5 - retryIndex)}次请求关闭订单 orderId:${orderId} ")
                    IapInfo.logger.info("结束请求关闭订单 orderId:${orderId}")
                }
            })
    }

    fun requestCompleteOrder(orderId: String, from: String) {
        val orderCompleteRequest = IapOrderCompleteRequest().apply {
            this.orderId = orderId
        }
        val body = RequestBody.create(MediaType.parse("application/json"), GsonUtil.toJsonString(orderCompleteRequest))
        IapInfo.logger.info("开始请求关闭订单")
        // Starts the countdown at 5, giving up to five attempts in total.
        requestCompleteOrderTryTime(5,body, orderId, from)
    }

    /**
     * Blocking. It uses execute, so it must run off the main thread, and it returns null when the
     * call throws, the service is missing, or the body has no data.
     */
    fun requestIapGradeStrategy(iapGrade: IapGrade, from: String): IapGradeStrategy? {
        // UPGRADE is sent as 1; every other grade value is sent as 2.
        val upgrade = if (iapGrade == IapGrade.UPGRADE) {
            1
        } else {
            2
        }
        val response: Response<BaseResponse<IapGradeStrategy>>? = try {
            service?.receiveIapGradeStrategy(IapInfo.defaultRequestParams, upgrade, IapInfo.userId)?.execute()
        } catch (t: Exception) {
            // Exceptions are reported as an event and turned into a null response, so the null
            // check below also sends a fail event for them.
            IapInfo.sendEvent("IAPRequestIapGradeStrategyException", mapOf("msg" to (t.message ?: ""), "from" to from))
            null
        }
        val iapGradeStrategy = response?.body()?.data
        if (iapGradeStrategy == null) {
            // The message packs the HTTP status and the body's code and message. Each part is
            // empty when the response or body is null.
            IapInfo.sendEvent("IAPRequestIapGradeStrategyFail", mapOf("from" to from, "msg" to "code:${response?.code() ?: ""}" +
                    ", c:${response?.body()?.code},msg:${response?.body()?.message ?: ""}"))
        }
        return iapGradeStrategy
    }

    fun requestPurchaseFailReport(purchase: Purchase, uid: String?) {
        // If BillingManager has never finished configuring, the purchase is only logged and
        // reported as an event; nothing is sent to the server and nothing is stored for later.
        if (!BillingManager.isEverConfigReady()) {
            IapInfo.logger.info("上报失败订单失败: BillingManager初始化未完成 中断上报 orderId:${purchase.orderId}, productId:${BillingUtil.getProductId(purchase)}")
            IapInfo.sendEvent("IAPUploadFailedOrderError", mapOf(
                "errorDesc" to "BillingManager isEverConfigReady false",
                "orderId" to (purchase.orderId ?: ""),
                "productId" to BillingUtil.getProductId(purchase),
                "purchaseToken" to purchase.purchaseToken
            ))
            return
        }
        val reportData = IapUploadFailedOrderRequest().apply {
            // A null orderId or uid is sent as an empty string, not left out of the JSON.
            this.orderId = purchase.orderId ?: ""
            this.productId = BillingUtil.getProductId(purchase)
            // The purchase's original JSON and its token are sent as the local and server
            // verification data.
            this.localVerificationData = purchase.originalJson
            this.serverVerificationData =  purchase.purchaseToken
            this.uid = uid ?: ""
        }

        val body = RequestBody.create(MediaType.parse("application/json"), GsonUtil.toJsonString(reportData))
        IapInfo.logger.info("开始上报失败订单 orderId:${reportData.orderId}, productId:${reportData.productId}")
        service?.requestPurchaseFailReport(IapInfo.defaultRequestParams, body)
            ?.enqueue(object : RequestCallback<Boolean>() {
                override fun onFail(code: Int, msg: String?, throwable: Throwable?) {
                    IapInfo.sendEvent("IAPUploadFailedOrderError", mapOf(
                        "errorDesc" to (msg ?: ""),
                        "orderId" to reportData.orderId,
                        "productId" to reportData.productId,
                        "purchaseToken" to reportData.serverVerificationData
                    ))
                    IapInfo.logger.info("上报失败订单失败:网络错误 orderId:${reportData.orderId}, productId:${reportData.productId}")
                }

                // The Boolean in the response is not read; any success callback counts as
                // uploaded.
                override fun onSuccess(response: Boolean?) {
                    IapInfo.sendEvent("IAPUploadFailedOrderSuccess", mapOf(
                        "orderId" to reportData.orderId,
                        "productId" to reportData.productId
                    ))
                    IapInfo.logger.info("上报失败订单成功 orderId:${reportData.orderId}, productId:${reportData.productId}")
                }
            })
    }

    /**
     * Blocking. It returns the body's data only for a successful HTTP response with a body. A
     * failed response, a missing service and any exception all give null, so callers cannot tell
     * them apart.
     */
    @WorkerThread
    fun requestRestoreOrder(orderId: String, purchaseToken: String, productId: String, userId: String): IapOrderRestoreResponse? {
        val requestRestoreData = AndroidRestoreData().apply {
            this.orderId = orderId
            this.purchaseToken = purchaseToken
            this.uid = userId
            this.productId = productId
        }
        val body = RequestBody.create(MediaType.parse("application/json"), GsonUtil.toJsonString(IapOrderRestoreRequest(requestRestoreData)))
        var response: IapOrderRestoreResponse? = null
        try {
            service?.restoreOrder(IapInfo.defaultRequestParams, body)?.execute()?.let {
                if (it.isSuccessful && it.body() != null) {
                    response = it.body()!!.data
                }
            }
        }catch (t: Exception) {
           //do nothing
        }
        return response
    }

    /**
     * @param retryCount 默认值为0
     * @param resultCallback 结果回调 可传空
     */
    fun requestSyncUserInfo(userId: String, resultCallback: ((IapResult?) -> Unit)?, retryCount: Int = 0) {
        // Version and device fields are joined with fixed text and dashes into one string each for
        // the sync request.
        val systemVersion = "OS:" +
                Build.VERSION.RELEASE +
                "-sdk:" +
                Build.VERSION.RELEASE +
                "-incremental:" +
                Build.VERSION.INCREMENTAL
        val deviceInfo = Build.BRAND +
                "-" +
                Build.MODEL +
                "-" +
                Build.MANUFACTURER +
                "-" +
                Build.HARDWARE +
                "-" +
                Build.TAGS

        val param = IapSyncUserInfoRequest().apply {
            this.deviceInfo = deviceInfo
            this.systemInfo = systemVersion
            this.uid = userId
        }
        val requestString = GsonUtil.toJsonString(param)
        IapInfo.logger.info("开始同步用户信息")
        val requestBody = RequestBody.create(MediaType.parse("application/json"), requestString)
        // retryCount is only reported in the fail event and log; this method never calls itself
        // again.
        service?.syncUserInfo(IapInfo.defaultRequestParams, requestBody)
            ?.enqueue(object : RequestCallback<IapResult>() {
                override fun onFail(code: Int, msg: String?, throwable: Throwable?) {
                    IapInfo.sendEvent(
                        "IAPRequestSyncUserInfoFail", mapOf(
                            "code" to code.toString(),
                            "errorText" to (msg ?: "network error"),
                            "retryCount" to retryCount.toString()
                        )
                    )
                    // On failure the stored IapResult is reset through iapResultInit before the
                    // callback gets null.
                    IapInfo.iapResultInit()
                    IapInfo.logger.info("同步用户信息网络请求失败retryCount:${retryCount}")
                    IapInfo.logger.info("结束同步用户信息")
                    resultCallback?.invoke(null)
                }

                override fun onSuccess(response: IapResult) {
                    // This VIP state is built only to be serialized into the success event. A null
                    // expireTime becomes 0 and a null productId becomes an empty string.
                    val vipState = LocalVipStateData().apply {
                        this.userServerMode = true
                        this.vip = response.isVip
                        this.expireTime = response.expireTime ?: 0
                        this.productId = response.productId ?: ""
                    }
                    IapInfo.logger.debug("onIapResultChanged回调来源:启动同步用户信息")
                    // The listener is notified before iapResult is replaced, so during the
                    // callback IapInfo.iapResult still holds the previous value.
                    IapInfo.iapResultChanged?.onIapResultChanged(response, null)
                    IapInfo.iapResult = response
                    IapInfo.sendEvent("IAPRequestSyncUserInfoSuccess", "VipState", GsonUtil.toJsonString(vipState))
                    IapInfo.logger.info("结束同步用户信息")
                    IapInfo.logger.info("开始恢复已存储的失败订单校验")

                    // Failed orders are checked one at a time on Dispatchers.IO, because
                    // retryFailedOrder blocks on execute. Deletion then runs on Main and gets both
                    // the full list and the accepted sublist.
                    IapInfo.getFailedOrder { failedOrderList ->
                        if (!failedOrderList.isNullOrEmpty()) {
                            // Filled only from the single IO coroutine that runs the loop below,
                            // and read after the loop ends.
                            val willDelOrderList = arrayListOf<String>()
                            GlobalScope.launch (Dispatchers.IO){
                                failedOrderList.forEach {
                                    if (retryFailedOrder(it)) {
                                        willDelOrderList.add(it)
                                    }
                                }
                                withContext(Dispatchers.Main) {
                                    IapInfo.deleteFailedOrders(failedOrderList, willDelOrderList)
                                }
                            }
                        }
                    }
                    // Called right after asking for failed orders; the retries run in a launched
                    // coroutine, so the callback does not wait for them.
                    resultCallback?.invoke(response)
                }
            })
    }

    /**
     * Unlike the other blocking calls, network errors from execute are not caught here and reach
     * the caller as IOException.
     */
    @Throws(IOException::class)
    fun requestVerifyPurchaseOrder(purchaseInfo: PurchaseInfo): Pair<IapVerifyOrderResponse?, String?> {
        val requestBody = createVerifyOrderRequestBody(purchaseInfo)
        val response: Response<BaseResponse<IapVerifyOrderResponse>>? =
            service?.verifyPurchaseOrder(IapInfo.defaultRequestParams, requestBody)?.execute()
        // Both values are null when the service is missing or the response has no body; data and
        // message come from the same body.
        return Pair(response?.body()?.data, response?.body()?.message)
    }

    companion object {
        private const val CP = "cp"
        private const val PLATFORM = "platform"
        const val PLANT_FORM = "1"
        private const val TAG = "BillingServerManager"

        val instance: BillingServerManager
            get() = SingletonInstance.INSTANCE
    }

    /**
     * Returns true only when the server answers with validOrder == true. That tells
     * requestSyncUserInfo which orders to delete. An empty or unparsable JSON string, a network
     * error, a failed response, an invalid order and any exception all return false, so those
     * orders are kept.
     */
    suspend fun retryFailedOrder(failedOrderJSON: String?): Boolean {
        if (TextUtils.isEmpty(failedOrderJSON)) {
            return false
        }
        val purchaseInfo = GsonUtil.parseObject(failedOrderJSON, PurchaseInfo::class.java)
            ?: return false
        IapInfo.logger.info("失败订单校验 orderId:${purchaseInfo.orderId}")
        val requestBody = createVerifyOrderRequestBody(purchaseInfo)
        try {
            // execute blocks inside this suspend function, so the caller has to run it on an IO
            // dispatcher, as requestSyncUserInfo does.
            val response = service?.verifyPurchaseOrder(IapInfo.defaultRequestParams, requestBody)
                ?.execute() ?: return false
            if (!response.isSuccessful || response.body() == null) {
                IapInfo.sendEvent("IAPRetryFailedOrderNetworkError", mapOf(
                    "orderId" to purchaseInfo.orderId,
                    "from" to "retryFailedOrder"
                ))
                IapInfo.logger.info("失败订单校验失败:网络请求失败 orderId:${purchaseInfo.orderId} ")
                return false
            }
            if (response.body()!!.data.validOrder == true) {
                // The success event and logPurchase run on the main dispatcher, and the coroutine
                // waits for them before logging and returning true.
                withContext(Dispatchers.Main){
                    IapInfo.sendEvent("IAPRetryFailedOrderSuccess", mapOf(
                        "orderId" to purchaseInfo.orderId,
                        "from" to "retryFailedOrder"
                    ))
                    Billing.getInstance()
                        .logPurchase(purchaseInfo, "retryFailedOrder")
                }
                IapInfo.logger.info("失败订单校验成功:有效订单 orderId:${purchaseInfo.orderId}")
            }else {
                // The server rejected the order, so the event and log differ from the
                // network-failure branch above, but the result is the same false.
                IapInfo.sendEvent("IAPRetryFailedOrderInvalidOrder", mapOf(
                    "orderId" to purchaseInfo.orderId,
                    "from" to "retryFailedOrder"
                ))
                IapInfo.logger.info("失败订单校验失败:无效订单 orderId:${purchaseInfo.orderId}")
                return false
            }
        }catch (t: Exception) {
            IapInfo.sendEvent("IAPRetryFailedOrderException", mapOf(
                "orderId" to purchaseInfo.orderId,
                "from" to "retryFailedOrder"
            ))
            IapInfo.logger.info("失败订单校验发生异常: orderId:${purchaseInfo.orderId} ${t.message}")
            return false
        }
        // Reached only through the validOrder == true branch.
        return true
    }
}
