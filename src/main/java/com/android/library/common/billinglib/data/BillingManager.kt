/*
 * Coordinates a shared Billing client with callbacks that callers register under string keys.
 * configuration must run first: it stores the SKU list, initializes IapInfo and starts a
 * connection. Every later buy, query or restore goes through initBillingClient, which stores a
 * setup-finished block and a setup-failed block under a key. It either runs them at once or leaves
 * them until billingCallback reports the connection result. billingCallback also fans product
 * details, purchase lists and purchase results out to their maps. A lifecycle callback removes an
 * activity's entries, matched by class name, when that activity is destroyed.
 */
package com.android.library.common.billinglib.data

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.annotation.MainThread
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.library.common.billinglib.Billing
import com.android.library.common.billinglib.BillingCallback
import com.android.library.common.billinglib.BillingUtil
import com.android.library.common.billinglib.DefaultStorage
import com.android.library.common.billinglib.DioInfo
import com.android.library.common.billinglib.IapEvent
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.IapResultChanged
import com.android.library.common.billinglib.IapStorage
import com.android.library.common.billinglib.ProductInfo
import com.android.library.common.billinglib.PurchaseInfo
import com.android.library.common.billinglib.R
import com.android.library.common.billinglib.SkuInfo
import com.android.library.common.billinglib.loading.IapLoadingDialog
import com.android.library.common.billinglib.toast.ToastWrapper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import util.DebugUtils
import util.NetUtils
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

object BillingManager {
    private const val TAG = "BillingManager"
    private const val UNKNOW = -100
    private const val GRADEREQUESTFAIL = -101
    private const val SETUPFAILED = -102

    /**
     * Single client for connecting, querying, launching purchases and consuming; every store
     * operation in this object goes through it.
     */
    internal val mBillingClient: Billing = Billing.getInstance()

    /**
     * Set by configuration and never cleared in this object. While it is false, initBillingClient
     * fails every pending setup block instead of connecting.
     */
    @Volatile
    private var isConfigReady = false

    /**
     * Keeps the lifecycle callback registered at most once. It becomes true only after an Activity
     * or Application context has actually been used to register.
     */
    @Volatile
    private var everRegisterActivityLifecycleCallbacks = false

    /**
     * Mirrors the isVip flag of the latest IapResult that passed through iapResultChanged.
     */
    private var vip = false

    /**
     * Setup blocks waiting for a connection result. Both setup maps are emptied together after
     * either traversal, so each stored block runs at most once per connection attempt.
     */
    private val clientSetupFinishBlockMap: MutableMap<String, (() -> Unit)?> =
        ConcurrentHashMap()
    private val clientSetupFailedBlockMap: MutableMap<String, (() -> Unit)?> =
        ConcurrentHashMap()

    /**
     * Reason for the most recent setup failure. It is reset to empty at the start of every
     * initBillingClient call.
     */
    private var clientSetupFailedBlockReason: String = ""

    /**
     * purchaseProduct clears this map before storing its block, so it holds at most the one block
     * for the latest purchase.
     */
    private val purchaseResultBlockMap: MutableMap<String, ((BillingResult?, Purchase?, PurchaseInfo?) -> Unit)?> =
        ConcurrentHashMap()

    /**
     * Every stored block is invoked on each product-details response, not only the first one after
     * it was stored.
     */
    internal val productDetailsQueryFinishBlockMap: MutableMap<String, (((List<ProductInfo>)?) -> Unit)?> =
        ConcurrentHashMap()

    /**
     * Keyed either by an activity key or, in the ITEM_ALREADY_OWNED path, by a product id.
     */
    internal val purchaseQueryFinishBlockMap: MutableMap<String, (((List<PurchaseInfo>)?) -> Unit)?> =
        ConcurrentHashMap()

    /**
     * Guards against starting a second connection while one is pending. Later callers only store
     * their blocks, and both traversals clear the flag when a result arrives.
     */
    @Volatile
    private var doingInitBillingClient = false
    /**
     * Copy of the configured SKUs. It is handed to startConnect and used to classify products as
     * subscription or in-app.
     */
    internal var skuInfoList: List<SkuInfo>? = null

    /**
     * Uses the activity's class name, so two live instances of the same activity class share a
     * key. Either one's blocks overwrite the other's, and destroying one removes both.
     */
    internal fun key(activity: Activity): String {
        return activity.localClassName
    }

    /**
     * Stored in place of a null block so that the traversals and fan-outs always have something to
     * invoke.
     */
    private val emptySetupBlock = {}
    private val emptyPurchaseResultBlock = { _: BillingResult?, _: Purchase?, _: PurchaseInfo? -> }
    private val billingCallback = object : BillingCallback {
        @MainThread
        override fun onProductDetailsResponse(productDetails: List<ProductInfo>?) {
            IapInfo.getLogger()
                .debug("结束查询商品信息,商品数量:${productDetails?.size ?: 0}:谷歌商店返回")
            // Caches details by productId, so a product seen again replaces its older entry. A
            // null response leaves the cache unchanged.
            productDetails?.forEach { productDetail ->
                productInfoMap[productDetail.productId] = productDetail
            }
            // Blocks are not removed here. A block meant to run once removes its own entry when it
            // runs.
            productDetailsQueryFinishBlockMap.forEach {
                it.value?.invoke(productDetails)
            }
        }

        @MainThread
        override fun onQueryPurchasedResponse(purchased: List<PurchaseInfo>?) {
            IapInfo.getLogger().debug("结束查询已购订单,已查到:${purchased?.size ?: 0}个订单")
            purchased?.forEach {
                IapInfo.getLogger().debug(it.toString())
            }
            // A null response keeps the previous list. A non-null one replaces the contents, even
            // when it is empty.
            purchased?.apply {
                purchaseInfoList.apply {
                    clear()
                    addAll(purchased)
                }
            }

            // As with product details, blocks are not removed here; each block registered for a
            // purchase query removes its own entry when it runs.
            purchaseQueryFinishBlockMap.forEach { it.value?.invoke(purchased) }
        }

        @MainThread
        override fun onPurchaseSuccess(purchaseInfo: PurchaseInfo) {
            IapInfo.getLogger().info("购买成功: ${purchaseInfo.purchase}")
            mBillingClient.setEventAdjustSubsId(IapInfo.getPurchaseAdjustId())
            // Success is reported with a null BillingResult. Receivers read null as OK:
            // buySkuDetails defaults to OK, and purchaseResultBlockCallback defaults to 0, the OK
            // code.
            purchaseResultBlockMap.forEach { it.value?.invoke(null, purchaseInfo.purchase, purchaseInfo) }
        }

        @MainThread
        override fun onPurchaseFailed(billingResult: BillingResult) {
            val logger = IapInfo.getLogger()
            logger.info("购买失败: $billingResult")
            if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                logger.debug("取消购买")
            } else {
                logger.debug("购买失败,code:${billingResult.responseCode}, msg:${billingResult.debugMessage}")
            }
            // Failure carries only the BillingResult, with a null purchase and null info.
            // buySkuDetails therefore reports just the response code and never calls verifyFailed
            // for it.
            purchaseResultBlockMap.forEach { it.value?.invoke(billingResult, null, null) }
        }

        @MainThread
        override fun onConnectedResponse(connected: Boolean) {
            IapInfo.getLogger().debug("谷歌商店连接${if (connected) "成功" else "失败"}")
            // Decides by the client's own readiness rather than by the connected argument.
            if (mBillingClient.isReady()) {
                IapInfo.sendEvent("billing_connect_success")
                IapInfo.getLogger().info("BillingClient已完成")
                IapInfo.getLogger().debug("开始查询商品信息")
                // The product query starts before the setup blocks run, so a queryProduct block
                // stored by those blocks can still receive its answer.
                mBillingClient.syncProductInfo() //预先查询商品信息
                traversSetupFinishedBlockMap()
            } else {
                // Nothing in this object sets this back to false. After one failed connect,
                // non-strict calls fail immediately, and only strict calls such as initBilling try
                // to reconnect.
                mBillingClientDisconnect = true
                IapInfo.getLogger().info("BillingClient未完成")
                traversSetupFailedBlockMap()
            }
        }
    }
    /**
     * getAllPurchaseInfo returns this live synchronized list itself, so callers see later
     * replacements.
     */
    private val purchaseInfoList = Collections.synchronizedList(mutableListOf<PurchaseInfo>())
    internal var cachedPurchaseInfoList = Collections.synchronizedList(mutableListOf<PurchaseInfo>())
    /**
     * Product cache. appendSkuInfoList clears it so that the next queryProduct queries the store
     * again.
     */
    internal var productInfoMap = ConcurrentHashMap<String, ProductInfo>()
    private var mBillingClientDisconnect = false

    // Drops the callbacks registered under an activity once it is destroyed
    internal val lifecycleCallback = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityResumed(activity: Activity) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {
            clearTargetContext(key(activity))
        }
    }

    /**
     * Removes only the entries stored under this key. Entries under "defaultInit" or under a
     * product id survive activity destruction.
     */
    internal fun clearTargetContext(activityKey: String) {
        purchaseResultBlockMap.remove(activityKey)
        clientSetupFinishBlockMap.remove(activityKey)
        clientSetupFailedBlockMap.remove(activityKey)
        productDetailsQueryFinishBlockMap.remove(activityKey)
        purchaseQueryFinishBlockMap.remove(activityKey)
    }

    /**
     * The flag is cleared before the blocks run. Both maps are then emptied, so the failed blocks
     * for the same keys are dropped without running.
     */
    private fun traversSetupFinishedBlockMap() {
        doingInitBillingClient = false
        clientSetupFinishBlockMap.forEach {
            it.value?.invoke()
        }
        clientSetupFailedBlockMap.clear()
        clientSetupFinishBlockMap.clear()
    }

    /**
     * Mirror of the finished traversal. The finished blocks are discarded without running.
     */
    private fun traversSetupFailedBlockMap() {
        doingInitBillingClient = false
        clientSetupFailedBlockMap.forEach {
            it.value?.invoke()
        }
        clientSetupFailedBlockMap.clear()
        clientSetupFinishBlockMap.clear()
    }

    fun getAllPurchaseInfo(): List<PurchaseInfo> = purchaseInfoList

    fun getProductInfoById(skuId: String): ProductInfo? {
        return productInfoMap[skuId]
    }

    /**
     * Returns the live concurrent map, not a snapshot.
     */
    fun getAllProductInfoMap(): Map<String, ProductInfo> = productInfoMap
    fun isEverConfigReady(): Boolean {
        return isConfigReady
    }

    fun isReady(): Boolean {
        return mBillingClient.isReady()
    }

    fun getClientSetupFailedBlockReason(): String {
        return clientSetupFailedBlockReason
    }

    fun isVip(): Boolean {
        return vip
    }

    /**
     * Inserting at index 0 makes the most recently registered listener run first. A listener
     * already in the list is not added twice.
     */
    fun registerIapResultChanged(iapResultChanged: IapResultChanged){
        if (iapResultChangedList.contains(iapResultChanged).not()){
            iapResultChangedList.add(0, iapResultChanged) //加入到第一个，优先执行
        }
    }

    fun unRegisterIapResultChanged(iapResultChanged: IapResultChanged){
        iapResultChangedList.remove(iapResultChanged)
    }

    private val iapResultChangedList = Collections.synchronizedList(mutableListOf<IapResultChanged>())

    /**
     * Handed to IapInfo.init by configuration. It updates vip first, then notifies a copied list,
     * so listeners may unregister themselves during dispatch.
     */
    private val iapResultChanged: IapResultChanged = object : IapResultChanged {
        override fun onIapResultChanged(iapResult: IapResult, purchaseInfo: PurchaseInfo?) {
            vip = iapResult.isVip
            val logger = IapInfo.getLogger()
            logger.debug("onIapResultChanged:$iapResult, purchaseInfo:$purchaseInfo")
            ArrayList(iapResultChangedList).forEach {
                it.onIapResultChanged(iapResult, purchaseInfo)
            }
        }
    }

    /**
     * Precondition: userId must be non-empty; otherwise it returns false before touching any
     * state. IapInfo.init runs before initBilling because initBilling reads IapInfo.getContext().
     */
    fun configuration(
        context: Context,
        skuList: List<SkuInfo>,
        userId: String,
        dioInfo: DioInfo,
        iapEvent: IapEvent,
        iapStorage: IapStorage? = null
    ): Boolean {
        if (userId.isEmpty()){
            IapInfo.getLogger().debug("userId不能为空:$userId")
            return false
        }

        // Copies the list, so later edits to the caller's list do not change what is passed to
        // startConnect.
        skuInfoList = skuList.toMutableList()
        IapInfo.init(
            context,
            userId,
            dioInfo,
            iapEvent,
            iapStorage ?: DefaultStorage(context),
            iapResultChanged
        )

        mBillingClient.apply {
            setDebug(DebugUtils.isDebug())
            setHost(dioInfo.getHost())
            setFirebaseId(userId)
        }

        isConfigReady = true
        // Resetting this makes initBilling report the user again after every configuration,
        // including a switch to a new userId.
        userReportDone = false
        initBilling(context, userId)
        IapInfo.sendEvent("billing_configuration_success", "billingIns", hashCode().toString())
        return true
    }

    /**
     * Runs with strict set to true, so it tries to connect even after an earlier failed
     * connection, and it registers empty blocks under "defaultInit".
     */
    internal fun initBilling(context: Context, from: String) {
        if (userReportDone.not()) {
            userReport(from)
        }

        initBillingClient(IapInfo.getContext(), "defaultInit", true, {
        }) {

        }

    }

    /**
     * Checks run in this order: Play services, store the blocks, connect already in progress,
     * configuration done, already ready, non-strict while disconnected, network, then connect. For
     * example, a buy made while connecting stores its blocks under "defaultInit" and returns. They
     * run when onConnectedResponse arrives.
     */
    private fun initBillingClient(
        activity: Context,
        activityKey: String,
        strict: Boolean, //是否需要初始化BillingClient（已准备好、没有在断开情况下才初始化）
        setupFinishBlock: (() -> Unit)?,
        setupFailedBlock: (() -> Unit)?
    ) {
        clientSetupFailedBlockReason = ""

        // Checked before the blocks are stored, so the failed block is invoked directly and
        // doingInitBillingClient stays untouched.
        if (isGooglePlayServiceReady(activity).not()) {
            //谷歌服务不可用
            IapInfo.getLogger().debug("谷歌服务不可用 setupFailedBlock")
            val iapEvent = IapInfo.getIapEvent()
            iapEvent.onEvent("billing_google_service_not_available")
            clientSetupFailedBlockReason = "billing_google_service_not_available"
            setupFailedBlock?.invoke()
            return
        }

        // All callers here pass "defaultInit", so a newer call replaces an older call's pending
        // blocks. Only the latest caller's blocks run when the result comes in.
        clientSetupFinishBlockMap[activityKey] =
            setupFinishBlock ?: emptySetupBlock
        clientSetupFailedBlockMap[activityKey] =
            setupFailedBlock ?: emptySetupBlock
        if (doingInitBillingClient) {
            IapInfo.getLogger().debug("正在初始化中")
            return
        }
        doingInitBillingClient = true
        if (isEverConfigReady().not()) {
            IapInfo.getLogger().debug("初始化未完成 traversFailedBlockMap")
            clientSetupFailedBlockReason = "isConfigReady.not()"
            traversSetupFailedBlockMap()
            return
        }

        // Already connected: the stored blocks run synchronously on the calling thread before this
        // method returns.
        if (mBillingClient.isReady()) {
            IapInfo.getLogger().debug("BillingClient已完成 traversFinishedBlockMap")
            traversSetupFinishedBlockMap()
            return
        }

        // Only non-strict callers take this shortcut. A strict caller goes on to the network check
        // and reconnects.
        if (strict.not() && mBillingClientDisconnect) {
            IapInfo.getLogger().debug("谷歌商店未连接 traversFailedBlockMap")
            clientSetupFailedBlockReason = "mBillingClientDisconnect"
            traversSetupFailedBlockMap()
            return
        }
        if (NetUtils.isConnected(activity).not()) { //判断网络连接
            IapInfo.sendEvent("IAP_no_Internet")
            IapInfo.getLogger().debug("网络连接失败 traversFailedBlockMap")
            clientSetupFailedBlockReason = "NetUtils.isConnected:false"
            traversSetupFailedBlockMap()
            return
        }
        // Registration happens here, just before connecting, so it is skipped on every path that
        // returned early above.
        registerLifecycleCallback(activity)
        mBillingClient.apply {
            removeBillingCallback(billingCallback)
            startConnect(
                activity,
                skuInfoList,
                billingCallback
            ) //重新设置并连接
        }
        IapInfo.getLogger().info("BillingClient请求连接")
    }


    /**
     * Contexts that are neither an Activity nor an Application leave the flag false, so a later
     * call with a suitable context can still register.
     */
    private fun registerLifecycleCallback(context: Context) {
        //注册资源回收
        if (everRegisterActivityLifecycleCallbacks.not()) {
            if (context is Activity) {
                context.application
                    .registerActivityLifecycleCallbacks(lifecycleCallback)
                everRegisterActivityLifecycleCallbacks = true
            }
            if (context is Application) {
                context.registerActivityLifecycleCallbacks(lifecycleCallback)
                everRegisterActivityLifecycleCallbacks = true
            }
        }
    }

    /**
     * Any status other than SUCCESS, including one that asks for a Play services update, counts as
     * unavailable.
     */
    private fun isGooglePlayServiceReady(activity: Context): Boolean {
        val isGpAvailable =
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS
        return isGpAvailable
    }

    /**
     * Returns a verified PurchaseInfo through verifyFinish. When the connection fails, only
     * responseCode is called, with the client's connect response code.
     */
    fun buySkuDetails(
        activity: FragmentActivity,
        skuId: String,
        openFrom: String,
        verifyFinish: (purchaseInfo: PurchaseInfo) -> Unit,
        verifyFailed: (purchaseInfo: PurchaseInfo) -> Unit,
        responseCode: ((Int) -> Unit)? = null,
        needHandlePriority: Boolean = true,
        fromGrade: IapGrade? = null
    ) {
        // Checked before initBillingClient, so an offline buy only shows a toast and calls no
        // callback, not even responseCode.
        if (NetUtils.isConnected(
                activity
            ).not()
        ) { //判断网络连接
            ToastWrapper.showLongToast(activity, R.string.str_network_error)
            return
        }

        initBillingClient(activity, "defaultInit", false, {
            purchaseProduct(
                key(activity),
                skuId,
                activity,
                if (needHandlePriority) PriorityGradeStrategy(fromGrade) else DefaultGradeStrategy
            ) { billingResult, receipt, purchaseInfo ->
                val result = billingResult?.responseCode ?: BillingClient.BillingResponseCode.OK
                responseCode?.invoke(result)
                // With a null BillingResult (a success) the code is OK, and verifyFinish receives
                // the PurchaseInfo if one is present.
                when (result) {
                    BillingClient.BillingResponseCode.OK -> {
                        purchaseInfo?.run {
                            verifyFinish.invoke(this)
                        }
                    }

                    // An already-owned item reports its code through responseCode only.
                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {}

                    else -> {
                        purchaseInfo?.run { verifyFailed.invoke(this) }
                    }
                }
            }
        }, {
            //谷歌商店未连接
            val iapEvent = IapInfo.getIapEvent()
            iapEvent.onEvent(
                "PIdef_notconn",
                mapOf(
                    "openFrom" to openFrom,
                    "productId" to skuId
                )
            )
            responseCode?.invoke(mBillingClient.iapResult.connectResponseCode)
        })
    }

    /**
     * Produces the product list, or null when setup fails.
     */
    fun queryProduct(
        activity: FragmentActivity,
        callback: ((productDetails: List<ProductInfo>?) -> Unit)
    ) {
        // A non-empty cache is returned as a snapshot copy without querying again. An empty cache
        // (first connect, or cleared) waits for the product query to answer.
        initBillingClient(activity, "defaultInit", false, {
            // A non-empty cache is returned as a snapshot copy without querying again. An empty
            // cache (first connect, or cleared) waits for the product query to answer.
            if (productInfoMap.isNotEmpty()) {
                callback.invoke(productInfoMap.toMutableMap().values.toList())
                IapInfo.getLogger().debug("不需要查询商品")
            } else {
                IapInfo.getLogger().debug("开始查询商品列表")
                // The block removes itself before calling back, so only the first response after
                // it is stored reaches the callback.
                productDetailsQueryFinishBlockMap[key(activity)] = {
                    productDetailsQueryFinishBlockMap.remove(key(activity))
                    callback.invoke(it)
                }
                mBillingClient.syncProductInfo()
            }
        }) {
            callback.invoke(null)
        }
    }

    /**
     * When the client is not ready, the block is neither stored nor invoked, so the caller gets no
     * answer.
     */
    internal fun queryPurchasedSubsProduct(
        activityKey: String,
        purchaseQueryFinishBlock: ((List<PurchaseInfo>?) -> Unit)
    ) {
        if (mBillingClient.isReady().not()) {
            IapInfo.getLogger().debug("查询已购订单失败: BillingClient未完成")
        } else {
            IapInfo.getLogger().debug("开始查询已购订单")
            // Replaces any earlier block under the same key.
            purchaseQueryFinishBlockMap[activityKey] = purchaseQueryFinishBlock
            mBillingClient.syncPurchaseList()
        }
    }

    fun restorePurchases(
        activity: FragmentActivity,
        openFrom: String,
        todo: ((List<PurchaseInfo>?) -> Unit)? = null,
        serverRestoreSuccessBlock: (() -> Unit)? = null,
        serverRestoreFailedBlock: (() -> Unit)? = null
    ) {
        // The hint-toast setting is read from IapInfo at call time.
        restore(
            activity,
            false,
            openFrom,
            IapInfo.getEnableRestoreHintToast(),
            serverRestoreSuccessBlock,
            todo,
            serverRestoreFailedBlock
        )
    }

    /**
     * Looks up a failed order on the server and runs on the IO dispatcher. A null lookup result
     * and an invalid order both end in verifyFailed, after the loading dialog is dismissed.
     */
    fun retryFailedOrder(
        activity: FragmentActivity,
        orderId: String,
        openFrom: String,
        verifyFinish: (PurchaseInfo) -> Unit,
        verifyFailed: () -> Unit,
        needCustomLoading: Boolean = true
    ) {
        val loading =
            if (needCustomLoading) IapLoadingDialog(activity).apply { show() } else null
        val dismissLoading = {
            loading?.dismiss()
        }

        GlobalScope.launch(Dispatchers.IO) {
            CreditsGrantUtils.requestFailedOrder(orderId)?.run {
                if (isValidOrder.not()) {
                    dismissLoading.invoke()
                    verifyFailed.invoke()
                    return@run
                }
                // The order is marked complete on the server before the purchase is consumed.
                // verifyFinish waits for the consume callback, whatever that callback's outcome.
                BillingServerManager.getInstance().requestCompleteOrder(orderId, openFrom)
                val purchaseInfo = PurchaseInfo(productId, purchaseToken, orderId)
                mBillingClient.consumePurchase(purchaseInfo) {
                    //失败也不管
                    if (isValidOrder) verifyFinish.invoke(
                        PurchaseInfo(
                            productId,
                            purchaseToken,
                            orderId
                        )
                    )
                    dismissLoading.invoke()
                }

            } ?: run {
                dismissLoading.invoke()
                verifyFailed.invoke()
            }

        }

    }

    /**
     * If the client is not ready it returns without storing or calling payResultBlock. If the
     * product is not cached, the block is stored but no purchase is launched.
     */
    internal fun purchaseProduct(
        activityKey: String,
        purchaseId: String,
        activity: FragmentActivity,
        gradeStrategy: IapGradeStrategy,
        payResultBlock: ((BillingResult?, Purchase?, PurchaseInfo?) -> Unit)?
    ) {
        if (mBillingClient.isReady().not()) {
            IapInfo.getLogger().info("mBillingClient未完成")
            return
        }

        // Clearing first means a result reaches only the latest purchase's block, even when it
        // comes from a different activity key.
        purchaseResultBlockMap.clear()
        purchaseResultBlockMap[activityKey] =
            payResultBlock ?: emptyPurchaseResultBlock

        val productInfo = productInfoMap[purchaseId]
        if (productInfo == null) {
            IapInfo.getLogger().info("购买失败:无法获取商品信息")
        } else {
            IapInfo.getLogger().info("开始购买商品:$productInfo")
            mBillingClient.launchPurchase(activity, purchaseId, gradeStrategy)
        }
    }

    private fun release() {
        purchaseResultBlockMap.clear()
        clientSetupFailedBlockMap.clear()
        clientSetupFinishBlockMap.clear()
        productDetailsQueryFinishBlockMap.clear()
        purchaseQueryFinishBlockMap.clear()
        mBillingClient.removeBillingCallback(billingCallback)
    }

    /**
     * Builds a purchase-result block for purchaseProduct that turns the raw result into success or
     * failed calls. A null result counts as 0, the OK code, which matches the way
     * onPurchaseSuccess reports success.
     */
    internal fun purchaseResultBlockCallback(
        purchaseId: String,
        fromOpen: String,
        todo: () -> Unit,
        success: (PurchaseInfo) -> Unit,
        failed: (PurchaseInfo?) -> Unit,
        callback: (responseCode: Int) -> Unit
    ): (BillingResult?, Purchase?, PurchaseInfo?) -> Unit {
        return { billingResult, _, purchaseInfo ->
            val responseCode = billingResult?.responseCode ?: 0
            callback.invoke(responseCode)
            when (responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    // will handle server verification, consumables, and updating the local cache
                    purchaseInfo?.let { purchaseInfo ->
                        todo()
                        CoroutineScope(Dispatchers.IO).launch {
                            CreditsGrantUtils.requestVerifyPurchaseOrder(purchaseInfo, purchaseId, success, fromOpen, failed)
                        }
                    }
                }
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    IapInfo.getLogger()
                        .debug("ITEM_ALREADY_OWNED: skuId=${purchaseId} fromOpen=${fromOpen}")
                    CoroutineScope(Dispatchers.IO).launch {
                        todo()
                        //先检查本地是否有未处理订单
                        IapInfo.getLogger().debug("开始检查本地是否有未处理订单")
                        // This block is keyed by purchaseId, not by an activity key, so
                        // onActivityDestroyed never removes it; it removes itself when it runs. It
                        // is stored before the query starts, so it cannot miss the response.
                        purchaseQueryFinishBlockMap[purchaseId] = { purchaseList ->
                            purchaseQueryFinishBlockMap.remove(purchaseId)
                            IapInfo.getLogger()
                                .debug("ITEM_ALREADY_OWNED: purchaseList=$purchaseList")
                            //server verify
                            if (purchaseList?.isNotEmpty() == true && purchaseList.any { purchaseInfo -> purchaseInfo.productId == purchaseId }) {
                                IapInfo.getLogger()
                                    .debug("query ITEM_ALREADY_OWNED purchase item: $purchaseList")
                                CoroutineScope(Dispatchers.IO).launch {
                                    //接下来还得看这个订单是否是当前skuId的订单
                                    val targetPurchaseList = mutableListOf<PurchaseInfo>().apply {
                                        purchaseList
                                            .filter { purchaseInfo -> purchaseInfo.productId == purchaseId }
                                            .forEach { item ->
                                                add(item)
                                            }
                                    }

                                    // Only the first purchase matching purchaseId is verified.
                                    // Other matches are ignored.
                                    if (targetPurchaseList.isNotEmpty()){
                                        CreditsGrantUtils.requestVerifyPurchaseOrder(targetPurchaseList.first(), purchaseId, success, fromOpen, failed)
                                    }
                                    else{
                                        failed.invoke(null)
                                    }

                                }
                            } else {
                                failed.invoke(null)
                            }
                        }
                        // Starts the purchase query whose answer reaches the block stored just
                        // above.
                        mBillingClient.syncPurchaseList()
                    }
                }
                else -> {
                    IapInfo.getLogger()
                        .debug("else falied billingResult=${billingResult} fromOpen=$fromOpen")
                    // Results from onPurchaseFailed carry a null purchaseInfo, so failed receives
                    // null in that case.
                    failed.invoke(
                        purchaseInfo
                    )
                }
            }
        }
    }

    /**
     * Products that are not of the in-app type go through server restore. In-app products are
     * verified directly, and the logging runs on the main dispatcher.
     */
    suspend fun verifyPurchaseInfoByService(
        info: PurchaseInfo,
        fromOpen: String
    ): Boolean {
        if (BillingUtil.isInappCmType(skuInfoList, info.productId).not()) {
            return requestServerRestore(info, fromOpen)
        }
        val verified = CreditsGrantUtils.requestVerifyPurchaseOrder(info, fromOpen)
        withContext(Dispatchers.Main) {
            IapInfo.getLogger().debug("verifyPurchaseInfoByService:$verified orderId:${info.orderId} from:$fromOpen")
        }
        return verified
    }


    /**
     * Returns false for an empty orderId or a null server response. Otherwise it returns this
     * object's vip field as read after the result has been dispatched.
     */
    private suspend fun requestServerRestore(
        purchase: PurchaseInfo,
        fromOpen: String
    ):Boolean {
        val orderId = purchase.orderId
        val logger = IapInfo.getLogger()
        logger.info("开始请求服务器恢复订单 orderId:${orderId}")
        if (orderId.isNullOrEmpty()) {
            logger.info("请求服务器恢复订单 订单为空")
            return false
        }

        val result = BillingServerManager.getInstance().requestRestoreOrder(
            orderId,
            purchase.purchaseToken,
            purchase.productId,
            IapInfo.getUserId()
        )?.run {
            // Inside this run block, vip, expireTime and productId are fields of the server
            // response, not of BillingManager.
            val map = mapOf(
                "isVip" to vip.toString(),
                "expireTime" to expireTime.toString(),
                "validOrder" to validOrder.toString(),
                "validOrderType" to validOrderType.toString(),
                "productId" to productId.toString(),
                "status" to "validOrder:$validOrder",
                "from" to fromOpen
            )
            // Consumes the purchase whatever the response says, with an empty completion block.
            Billing.getInstance().consumePurchase(purchase) {}
            val iapSyncUserInfoResponse = this.toIapSyncUserInfoResponse()
            logger.debug("onIapResultChanged回调来源:请求服务器恢复订单")
            // vip is updated by this dispatch only if IapInfo hands back the listener passed in
            // configuration. The returned value below depends on that.
            IapInfo.getIapResultChanged()?.onIapResultChanged(iapSyncUserInfoResponse, purchase)
            IapInfo.setIapResult(iapSyncUserInfoResponse)
            IapInfo.sendEvent("IAPVipServerRestore", map)
            BillingServerManager.getInstance()
                .requestCompleteOrder(purchase.orderId, fromOpen)
            logger.info("结束请求服务器恢复订单:订单 orderId:${orderId}")
            // Explicitly reads the manager's field, because the response's own vip shadows it
            // inside run.
            this@BillingManager.vip
        }

        if (result == null) {
            IapInfo.getLogger()
                .info("结束请求服务器恢复订单:请求失败 orderId:${orderId}")
            IapInfo.sendEvent(
                "IAPVipServerRestore", mapOf(
                    "from" to fromOpen,
                    "orderId" to orderId,
                    "productId" to purchase.productId,
                    "status" to "responseNull"
                )
            )

            return false
        }

        return result
    }

    internal var restoreOffsetTime = 5000L // 5s
    internal var restoreTime = 0L
    /**
     * Restores purchases through one of two paths. When server restore is enabled it queries
     * purchases and asks the server about each subscription. Otherwise it runs the client-side
     * query and reports the current vip state.
     */
    private fun restore(
        activity: FragmentActivity,
        strict: Boolean,
        fromOpen: String = "default",
        enableRestoreHintToast: Boolean = IapInfo.getEnableRestoreHintToast(),
        serverRestoreSuccessBlock: (() -> Unit)? = null,
        todo: ((List<PurchaseInfo>?) -> Unit)? = null,
        serverRestoreFailedBlock: (() -> Unit)? = null
    ) {
        IapInfo.sendEvent("IAPVipServerRestore", mapOf("from" to fromOpen, "status" to "start"))
        initBillingClient(activity, "defaultInit", false, {
            todo?.invoke(null)
            if (IapInfo.isEnableServerRestoreOrder()) { //服务器恢复逻辑
                mBillingClient.syncPurchaseList() //同步订单列表
                if (enableRestoreHintToast) ToastWrapper.showLongToast(
                    activity,
                    R.string.str_restore_membership
                )
                // Unlike the ITEM_ALREADY_OWNED path, the purchase query has already been started
                // before this block is stored.
                purchaseQueryFinishBlockMap[key(activity)] = {
                    purchaseQueryFinishBlockMap.remove(key(activity))
                    var subList = it
                        ?.filter { purchaseInfo ->
                            BillingUtil.isSubscriptionCmType(skuInfoList, purchaseInfo.productId)
                        }?.toMutableList()

                    subList = subList?.distinctBy {purchaseInfo ->
                        purchaseInfo.productId
                    }?.toMutableList()
                    IapInfo.getLogger().debug("查询到${subList?.size}个订阅订单 $subList")

                    if (subList?.isNotEmpty() == true) {
                        // Restores run one after another. For example, if the first of two
                        // subscriptions returns false and the second returns true, the success
                        // block runs once.
                        CoroutineScope(Dispatchers.IO).launch {
                            var vip = false
                            subList.forEach { purchaseInfo ->
                                if (requestServerRestore(
                                        purchaseInfo,
                                        fromOpen
                                    )
                                ) vip = true
                            }

                            if (vip) serverRestoreSuccessBlock?.invoke() //vip恢复就成功
                        }
                    } else {
                        // Records the empty result on the client's shared iapResult, which
                        // buySkuDetails later reads as a connect response code.
                        mBillingClient.iapResult.apply {
                            connectResponseCode = BillingClient.BillingResponseCode.ITEM_UNAVAILABLE
                            errorMsg = "服务器恢复订单查询不到已购订单"
                        }
                        IapInfo.getLogger()
                            .debug("querySkuProductDetails回调来源:服务器恢复订单查询不到已购订单")
                        serverRestoreFailedBlock?.invoke()
                        IapInfo.getIapEvent().onEvent("IAPVipServerRestore", mapOf(
                            "status" to "订单查询为空",
                            "from" to fromOpen
                        ))
                    }
                }
            } else { //客户端恢复逻辑
                // vip here is the manager's field at callback time. No server request is made in
                // this path.
                queryPurchasedSubsProduct(key(activity)) { subList ->
                    purchaseQueryFinishBlockMap.remove(key(activity))
                    val map = mapOf(
                        "from" to fromOpen,
                        "status" to "isVip:${vip}"
                    )

                    IapInfo.sendEvent("IAPVipClientRestore", map)
                    if (vip) {
                        serverRestoreSuccessBlock?.invoke() //vip恢复就成功
                    }
                    todo?.invoke(subList)
                }
            }
        }) {
            // Setup failure ends the restore with the failed block and, if enabled, a
            // network-error toast.
            IapInfo.sendEvent("PIdef_no_refurbish")
            serverRestoreFailedBlock?.invoke()
            if (enableRestoreHintToast) ToastWrapper.showLongToast(
                activity,
                R.string.str_network_error
            )
        }
    }

    fun setClientSetupFailedBlockReason(reason: String){
        clientSetupFailedBlockReason = reason
    }

    internal var userReportDone = false
    internal var userReportDoing = false
    /**
     * Stops after five failed attempts (errorCount 0 to 4 are allowed). userReportDoing prevents
     * overlapping reports, but it is only ever set to true here.
     */
    internal fun userReport(from: String, errorCount: Int = 0) {
        if (errorCount >= 5) {
            IapInfo.getLogger().info("同步用户信息达到重试上线，不再重试")
            return //初始化不再重试
        }
        if (userReportDoing) {
            IapInfo.getLogger().info("正在同步用户信息中")
            return
        }
        userReportDoing = true
        BillingServerManager.getInstance().requestSyncUserInfo(from, {

        }, errorCount)
    }

    fun appendSkuInfoList(skuList: List<SkuInfo>) {
        // The cache is cleared only when the client accepts the new SKUs, so the next queryProduct
        // queries the store again.
        if (mBillingClient.appendSkuList(skuList)) {
            IapInfo.getLogger().debug("新增商品id成功，清空已查询商品信息缓存")
            productInfoMap.clear()
        }
    }
}
