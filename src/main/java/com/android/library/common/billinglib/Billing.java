/*
 * Wraps a single Google Play BillingClient for the app: it connects, loads product details and
 * owned purchases, runs the purchase flow, and settles finished purchases by consuming or
 * acknowledging them. State is kept on one shared instance: the static skuList, the loaded product
 * and purchase lists, a Bundle of tracking IDs and flags, and a list of registered BillingCallback
 * objects that every result is fanned out to. Call startConnect first; syncProductInfo,
 * syncPurchaseList, launchPurchase and the consume paths return early until isReady() is true.
 * Client callbacks are posted to a main-looper Handler before shared lists are touched, and
 * purchases are mapped to PurchaseInfo only when their product is already in the loaded product
 * details.
 */
package com.android.library.common.billinglib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.library.common.billinglib.data.BillingManager;
import com.android.library.common.billinglib.data.BillingServerManager;
import com.android.library.common.billinglib.data.IapGradeStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.AppUtils;
import app.util.e_2;

import kotlin.jvm.functions.Function1;

/**
 * <p>
 * 1.创建并获取Billing实例
 * billing = Billing.getInstance();
 * <p>
 * 2.开始连接
 * billing.startConnect(context, skuList, callback);
 * <p>
 * 3.断开连接
 * billing.endConnect();
 * <p>
 * 4.有需要再重新连接即可
 */
public class Billing implements BillingCallback, PurchasesUpdatedListener, BillingClientStateListener {
    public static final String TAG = "BillingV2";
    public static final String CONST_KEY_AFID = "key_afid";
    public static final String CONST_KEY_FIREBASEID = "key_firebaseid";
    public static final String CONST_KEY_ADJUSTADID = "key_adjustAdid";
    public static final String CONST_KEY_CONSUMABLE = "key_confirm_comsumable";
    public static final String CONST_KEY_EXTRA = "key_event_extra";
    public static final String CONST_KEY_EXTRA_EX = "key_event_extra_ex";
    public static final String CONST_KEY_EVENT_ADJUST_SUBS_ID = "key_event_adjust_subs_id";
    /**
     * Static and shared by every caller, so SKUs appended by one startConnect or appendSkuList
     * call stay for the whole process; syncProductInfo queries exactly this list, and
     * handlePurchase ignores purchases whose product is not in it.
     */
    public static ArrayList<SkuInfo> skuList = new ArrayList<>();
    public BillingClient billingClient;
    public Context mContext;
    /**
     * Holds the attribution IDs, the consume-by-default flag, the extra event bundle and the last
     * built purchase event bundle under the CONST_KEY_* keys; getters return null for IDs that
     * were never set.
     */
    public volatile Bundle mPropertys = new Bundle();
    public List<ProductInfo> mProductDetails = new ArrayList<>();
    public List<Purchase> mPurchaseList = new ArrayList<>();
    public volatile boolean mSyncPurchaseInApp = false;
    public volatile boolean mSyncPurchaseSubs = false;
    /**
     * Filled by the product detail queries under the keys "subs" and "inapp";
     * ensureQueryProductResponse publishes results only once it holds mBillingTypeCount entries.
     */
    public volatile Map<String, List<ProductDetails>> mMapProductDetails = new HashMap<>(2);
    /**
     * Number of product detail queries that must answer before products are published: 2 when
     * skuList has both subscription and one-time SKUs, otherwise 1, as set by appendSkuList.
     */
    public volatile int mBillingTypeCount = 2;
    /**
     * Retries left after the billing service disconnects; each disconnect uses one, and at zero
     * the disconnect is passed on to billingClientStateListener.
     */
    public int disConnectCountTime = 3;
    public SendService sendService = new SendService();
    public boolean isDebug = false;
    public boolean isSyncProductInfo = false;
    public boolean isSyncPurchaseInfo = false;
    private volatile BillingV3 billingV3;
    private boolean validSendService = false;
    private volatile Handler mainHandler;
    /**
     * Product IDs whose acknowledgement is still in flight, so a second call for the same products
     * is skipped until the response is handled on the main thread.
     */
    private volatile List<String> acknowledgingList = new ArrayList<>();
    public List<BillingCallback> billingCallbacks = new ArrayList<>();
    private BillingClientStateListener billingClientStateListener;
    private PurchasesUpdatedListener purchasesUpdatedListener;

    private Billing() {
    }

    private static volatile Billing _instance;

    /**
     * Lazily creates the singleton with double-checked locking; the volatile _instance field keeps
     * a half-built object from being seen by another thread.
     */
    public static Billing getInstance() {
        if (_instance == null) {
            synchronized (Billing.class) {
                if (_instance == null) {
                    _instance = new Billing();
                }
            }
        }
        return _instance;
    }

    // 不做线程检查
    private void ensureMainThread(String msg) {
    }

    /**
     * Logs the purchase here only when the result is OK, a PurchaseInfo exists, and BillingManager
     * reports its config was never ready; in the other cases this call reports nothing.
     */
    private void ensureOldReport(BillingResult billingResult, PurchaseInfo purchaseInfo, String source) {
        if (purchaseInfo != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !BillingManager.INSTANCE.isEverConfigReady()) {
            logPurchase(purchaseInfo, source);
        }
    }

    /**
     * Waits for both the subs and the inapp purchase queries of syncPurchaseList; whichever
     * callback arrives second passes this check and publishes the combined list.
     */
    private void ensureQueryPurchasedResponse() {
        if (!mSyncPurchaseInApp || !mSyncPurchaseSubs) {
            return;
        }
        // Clearing isSyncPurchaseInfo inside the posted block lets the next syncPurchaseList run
        // only after this result has been delivered.
        mainHandler.post(() -> {
            isSyncPurchaseInfo = false;
            // Works on a copy of mPurchaseList, so a new sync that clears the list does not change
            // what this pass delivers.
            ArrayList<Purchase> tempList = new ArrayList<>();
            for (Purchase purchase : mPurchaseList) {
                if (purchase != null) {
                    tempList.add(purchase);
                }
            }
            List<PurchaseInfo> tempInfoList = new ArrayList<>();
            for (Purchase purchase : tempList) {
                // Purchases whose product is not in mProductDetails give null here and are left
                // out of both the callback list and the consume pass below.
                PurchaseInfo purchaseInfo = createPurchaseInfoByPurchase(purchase);
                if (purchaseInfo == null) {
                    continue;
                }
                tempInfoList.add(purchaseInfo);
            }
            // Callbacks receive the owned purchases first; each one is then sent to
            // consumePurchase with an action that ignores the outcome.
            onQueryPurchasedResponse(tempInfoList);

            for (PurchaseInfo purchaseInfo : tempInfoList) {
                consumePurchase(purchaseInfo, aBoolean -> null);
            }
        });
    }

    /**
     * Example: with one subs and one inapp SKU the count is 2, so the first answer only stores its
     * list and the second answer posts the merge; subscriptions are always placed before one-time
     * products.
     */
    private void ensureQueryProductResponse() {
        if (mMapProductDetails.size() == mBillingTypeCount) {
            mainHandler.post(() -> {
                List<ProductInfo> tempList = new ArrayList<>();
                List<ProductDetails> subsList = mMapProductDetails.get("subs");
                if (subsList != null) {
                    tempList.addAll(ProductInfo.Companion.mapFromProductDetails(subsList));
                }
                List<ProductDetails> inappList = mMapProductDetails.get("inapp");
                if (inappList != null) {
                    tempList.addAll(ProductInfo.Companion.mapFromProductDetails(inappList));
                }
                onProductDetailsResponse(tempList);
            });
        }
    }

    /**
     * Returns null when the purchased product is not in mProductDetails; the Adjust, Firebase and
     * AppsFlyer IDs are copied only when non-empty, so empty values leave the PurchaseInfo
     * defaults in place.
     */
    @Nullable
    private PurchaseInfo createPurchaseInfoByPurchase(Purchase purchase) {
        ProductInfo productInfo = findProductDetailsBySku(BillingUtil.getProductId(purchase));
        if (productInfo == null) {
            return null;
        }

        PurchaseInfo info = new PurchaseInfo(purchase, productInfo);

        String adjustAdid = getCurrentAdjustAdId();
        if (!TextUtils.isEmpty(adjustAdid)) {
            info.idfa = adjustAdid;
        }
        String firebaseid = getCurrentFirebaseId();
        if (!TextUtils.isEmpty(firebaseid)) {
            info.firebaseid = firebaseid;
        }

        String afid = getCurrentAfId();
        if (!TextUtils.isEmpty(afid)) {
            info.afid = afid;
        }

        return info;
    }

    /**
     * Reports a success or failure event for building the PurchaseInfo, and only on success tells
     * the callbacks about the purchase; it returns the info so callers can pass it on to
     * ensureOldReport.
     */
    @Nullable
    private PurchaseInfo onPurchaseInfoCallBack(Purchase purchase) {
        PurchaseInfo info = createPurchaseInfoByPurchase(purchase);
        HashMap<String, String> map = new HashMap<>();
        map.put("productID", BillingUtil.getProductId(purchase));
        map.put("step", "IapPurchaseStep2");
        if (info == null) {
            map.put("state", "ProductInfo is null");
            IapInfo.INSTANCE.sendEvent("IAPPurchaseInfoGetFailed", map);
            return null;
        }
        IapInfo.INSTANCE.sendEvent("IAPPurchaseInfoSuccess", map);
        onPurchaseSuccess(info);
        return info;
    }

    /**
     * Answers from the first cached purchase that lists this SKU, and is only as fresh as the last
     * syncPurchaseList; it returns false for SKUs not in the cache.
     */
    public boolean isProductPurchased(String sku) {
        if (mPurchaseList == null) {
            return false;
        }

        for (Purchase purchase : mPurchaseList) {
            if (purchase.getProducts().contains(sku)) {
                return BillingUtil.isPurchased(purchase);
            }
        }
        return false;
    }

    /**
     * Linear search by product ID over the loaded details; it returns null before
     * onProductDetailsResponse has filled the list.
     */
    private ProductInfo findProductDetailsBySku(String sku) {
        if (mProductDetails != null && mProductDetails.size() > 0) {
            for (ProductInfo item : mProductDetails) {
                if (item.getProductId().equals(sku)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Handles a successful purchase update: each purchase is reported, then failed or unfinished
     * ones go to the failure path and listed ones are consumed or acknowledged.
     */
    private void handlePurchase(List<Purchase> purchaseList, BillingResult result) {
        // The consume flag defaults to true when never set; with setDefaultConsumeEnable(false)
        // purchases are only reported to callbacks and are not consumed or acknowledged here.
        if (!mPropertys.getBoolean(CONST_KEY_CONSUMABLE, true)) {
            for (Purchase item : purchaseList) {
                onPurchaseInfoCallBack(item);
            }
            return;
        }

        if (purchaseList == null || purchaseList.isEmpty()) {
            return;
        }

        for (Purchase purchase : purchaseList) {
            if (purchase == null) {
                continue;
            }
            {
                HashMap<String, String> map = new HashMap<>();
                map.put("status", BillingUtil.getPurchaseState(purchase));
                map.put("productID", BillingUtil.getProductId(purchase));
                map.put("orderId", purchase.getOrderId());
                map.put("errorMsg", result.getDebugMessage());
                map.put("step", "IapPurchaseStep2");
                IapInfo.INSTANCE.sendEvent("IAPHandlePurchaseCallBack", map);
            }

            // A purchase that is not in the purchased state is reported as failed to every
            // callback and to the purchase-fail report, then the loop moves on to the next
            // purchase.
            if (!BillingUtil.isPurchased(purchase)) {
                HashMap<String, String> map = new HashMap<>();
                map.put("productID", BillingUtil.getProductId(purchase));
                map.put("orderId", purchase.getOrderId());
                map.put("step", "IapPurchaseStep2");
                IapInfo.INSTANCE.sendEvent("IAPUploadFailedOrder", map);

                for (BillingCallback callback : billingCallbacks) {
                    callback.onPurchaseFailed(result);
                }
                String firebaseid = getCurrentFirebaseId();
                BillingServerManager.Companion.getInstance().requestPurchaseFailReport(purchase, firebaseid);
                continue;
            }
            // Only products listed in skuList are settled; any other product only gets an event.
            if (BillingUtil.includePurchaseList(skuList, purchase)) {
                if (isDebug) {
                    List<String> skus = purchase.getProducts();
                    if (skus != null && !skus.isEmpty()) {
                        IapInfo.INSTANCE.getLogger().info("购买商品成功 " + skus.get(0) + " 准备消耗或确认购买流程");
                    }
                }

                // One-time consumable products are consumed so they can be bought again; all
                // others, including subscriptions, go through the acknowledge path.
                if (BillingUtil.isInappCmType(skuList, purchase)) {
                    consumePurchase(purchase);
                } else {
                    acknowledgePurchase(purchase);
                }
            } else {
                HashMap<String, String> map = new HashMap<>();
                map.put("productID", BillingUtil.getProductId(purchase));
                map.put("step", "IapPurchaseStep2");
                IapInfo.INSTANCE.sendEvent("IAPHandlePurchaseSkuNotInclude", map);
            }
        }
    }

    /**
     * Ignores null and duplicate callbacks; a newly added callback triggers both syncs so it
     * receives products and purchases, and a sync already in progress or a client that is not
     * ready makes those calls return early.
     */
    @MainThread
    public void addBillingCallback(BillingCallback billingCallback) {
        if (billingCallback == null) {
            return;
        }

        ensureMainThread("addBillingCallback");
        if (billingCallbacks.contains(billingCallback)) {
            return;
        }

        billingCallbacks.add(billingCallback);
        syncProductInfo();
        syncPurchaseList();
    }

    /**
     * Adds only SKUs not already present, using SkuInfo.equals, and returns whether anything was
     * added; a null list leaves both skuList and mBillingTypeCount unchanged.
     */
    @MainThread
    public boolean appendSkuList(List<SkuInfo> newList) {
        boolean appended = false;
        if (newList != null) {
            for (SkuInfo info : newList) {
                if (!skuList.contains(info)) {
                    skuList.add(info);
                    appended = true;
                }
            }

            // The type check runs over the whole merged list, not just the new items; "inapp" and
            // "inapp_comsume" both count as one-time. Example: one "subs" and one "inapp_comsume"
            // give 2, while only "subs" entries give 1.
            boolean hasComsume = false;
            boolean hasSubs = false;
            for (SkuInfo info : skuList) {
                if (info.type.equals("inapp") || info.type.equals("inapp_comsume")) {
                    hasComsume = true;
                }
                if (info.type.equals("subs")) {
                    hasSubs = true;
                }
            }
            if (hasSubs && hasComsume) {
                mBillingTypeCount = 2;
            } else {
                mBillingTypeCount = 1;
            }
        }
        return appended;
    }

    /**
     * Settles a non-consumable purchase through BillingUtil.consume with type "subs", then reports
     * it through onPurchaseInfoCallBack once the response is posted to the main thread.
     */
    @MainThread
    private void acknowledgePurchase(Purchase purchase) {
        if (purchase == null) {
            return;
        }

        // Skips the call when every product of this purchase is already being acknowledged, which
        // blocks repeated acknowledgements from repeated purchase updates.
        if (acknowledgingList.containsAll(purchase.getProducts())) {
            return;
        }

        acknowledgingList.addAll(purchase.getProducts());
        BillingUtil.consume(billingClient, "subs", purchase, (BillingResult result) -> {
            ensureMainThread("onAcknowledgePurchaseResponse");
            if (isDebug) {
                billingLog("onAcknowledgePurchaseResponse");
            }
            // The in-flight entry is removed on the main thread before reporting, so the purchase
            // can be settled again if another update comes in.
            mainHandler.post(() -> {
                acknowledgingList.removeAll(purchase.getProducts());
                PurchaseInfo info = onPurchaseInfoCallBack(purchase);
                ensureOldReport(result, info, "oldAcknowledge");
            });
            return null;
        });
    }

    /**
     * Public consume for a PurchaseInfo; action receives true only for an OK response and runs on
     * the main thread. If the client is not ready the method returns without calling action.
     */
    public void consumePurchase(@NonNull PurchaseInfo purchaseInfo, @NonNull Function1<Boolean, Void> action) {
        if (!isReady()) {
            return;
        }

        // Consumable one-time products use "inapp"; every other product falls back to "subs".
        String type = "subs";
        if (BillingUtil.isInappCmType(skuList, purchaseInfo.purchase)) {
            type = "inapp";
        }

        BillingUtil.consume(billingClient, type, purchaseInfo.purchase, new Function1<BillingResult, Void>() {
            @Override
            public Void invoke(BillingResult result) {
                ensureMainThread("consumePurchaseResponse");
                if (isDebug) {
                    billingLog("consumePurchaseResponse");
                }
                ensureOldReport(result, purchaseInfo, "oldConsumeResponse");
                mainHandler.post(() -> {
                    action.invoke(result.getResponseCode() == BillingClient.BillingResponseCode.OK);
                });
                return null;
            }
        });
    }

    /**
     * Consumes a one-time purchase from the live purchase flow, and only after the response
     * reports it through onPurchaseInfoCallBack and ensureOldReport on the main thread.
     */
    @MainThread
    private void consumePurchase(Purchase purchase) {
        if (purchase == null) {
            return;
        }

        BillingUtil.consume(billingClient, "inapp", purchase, (BillingResult result) -> {
            ensureMainThread("onConsumeResponse");
            if (isDebug) {
                billingLog("onConsumeResponse");
            }
            mainHandler.post(() -> {
                PurchaseInfo info = onPurchaseInfoCallBack(purchase);
                ensureOldReport(result, info, "oldConsume");
            });
            return null;
        });
    }

    /**
     * Setting the client to null makes isReady() false, so later sync, purchase and consume calls
     * return early until startConnect builds a new client.
     */
    @MainThread
    public void endConnect() {
        if (isReady()) {
            billingClient.endConnection();
        }
        billingClient = null;
    }

    // 查询商品信息
    @MainThread
    public void syncProductInfo() {
        // Needs a ready client; isSyncProductInfo stays set until onProductDetailsResponse clears
        // it, so overlapping calls return without starting a second query.
        if (!isReady()) {
            if (isDebug) {
                billingLog("BillingClient未完成");
            }
            return;
        }

        ensureMainThread("查询商品信息");

        if (isSyncProductInfo) return;
        isSyncProductInfo = true;

        // Old answers are cleared so the count check in ensureQueryProductResponse waits for fresh
        // results from this round.
        mMapProductDetails.clear();

        BillingResult result = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        int responseCode = result.getResponseCode();
        billingLog("BillingClient.FeatureType.PRODUCT_DETAILS " + ((responseCode == BillingClient.BillingResponseCode.OK) ? "支持" : "不支持"));

        // When the IapInfo switch is on, the BillingV3 path is used whatever the feature check
        // said, with this object passed as the callback.
        if (IapInfo.useOldQueryProduct) {
            IapInfo.INSTANCE.sendEvent("IapFeatureProductUseV3");
            billingV3.syncProductInfo(skuList, this);
            return;
        }

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            List<QueryProductDetailsParams.Product> tempSubsList = new ArrayList<>();
            List<QueryProductDetailsParams.Product> tempOnceList = new ArrayList<>();

            // Every SKU that is not "subs" is queried as "inapp", including "inapp_comsume".
            for (SkuInfo info : skuList) {
                if (info.type.equals("subs")) {
                    tempSubsList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(info.sku).setProductType("subs").build());
                } else {
                    tempOnceList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(info.sku).setProductType("inapp").build());
                }
            }

            if (!tempSubsList.isEmpty()) {
                QueryProductDetailsParams subsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(tempSubsList)
                                .build();
                billingClient.queryProductDetailsAsync(subsParams, (BillingResult msg, List<ProductDetails> list) -> {
                    ensureMainThread("订阅类型回调");
                    log(list, "");
                    // Each answer is stored under its type key even when the list is empty,
                    // because the count check needs the key to be present.
                    mMapProductDetails.put("subs", list);
                    ensureQueryProductResponse();
                });
            }

            if (!tempOnceList.isEmpty()) {
                QueryProductDetailsParams onceParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(tempOnceList)
                                .build();
                billingClient.queryProductDetailsAsync(onceParams, (BillingResult msg, List<ProductDetails> list) -> {
                    ensureMainThread("消耗类型回调");
                    log(list, "");
                    mMapProductDetails.put("inapp", list);
                    ensureQueryProductResponse();
                });
            }
        } else {
            // With the product details feature unsupported, the query goes to BillingV3 with this
            // object as the callback.
            billingV3.syncProductInfo(skuList, this);
        }
    }

    /**
     * Queries both product types and merges the results into mPurchaseList;
     * ensureQueryPurchasedResponse publishes once both callbacks have set their flag.
     */
    @MainThread
    public void syncPurchaseList() {
        if (!isReady()) {
            return;
        }

        if (isSyncPurchaseInfo) return;
        isSyncPurchaseInfo = true;

        // Both flags are reset and the cache emptied so that only purchases from this round are
        // published.
        mSyncPurchaseInApp = false;
        mSyncPurchaseSubs = false;
        mPurchaseList.clear();

        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                ensureMainThread("onQueryPurchasesResponseSubs " + (list == null));
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    billingLog("purchasesResultSubs errCode = " + billingResult.getResponseCode());
                }
                if (list != null) {
                    for (Purchase purchase : list) {
                        // Duplicate Purchase objects across the two answers are added once; a
                        // failed result code is logged but still counts as done.
                        if (purchase != null && !mPurchaseList.contains(purchase)) {
                            mPurchaseList.add(purchase);
                        }
                    }
                }
                mSyncPurchaseSubs = true;
                ensureQueryPurchasedResponse();
            }
        });

        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                ensureMainThread("onQueryPurchasesResponseInApp " + (list == null));
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    billingLog("purchasesResultInApp errCode = " + billingResult.getResponseCode());
                }
                if (list != null) {
                    for (Purchase purchase : list) {
                        if (purchase != null && !mPurchaseList.contains(purchase)) {
                            mPurchaseList.add(purchase);
                        }
                    }
                }
                mSyncPurchaseInApp = true;
                ensureQueryPurchasedResponse();
            }
        });
    }

    /**
     * Returns null rather than a client that has not finished connecting.
     */
    public BillingClient getBillingClient() {
        if (isReady()) {
            return billingClient;
        }
        return null;
    }

    public String getCurrentAdjustAdId() {
        return mPropertys.getString(CONST_KEY_ADJUSTADID);
    }

    public String getCurrentAfId() {
        return mPropertys.getString(CONST_KEY_AFID);
    }

    public String getCurrentFirebaseId() {
        return mPropertys.getString(CONST_KEY_FIREBASEID);
    }

    public String getEventAdjustSubsId() {
        return mPropertys.getString(CONST_KEY_EVENT_ADJUST_SUBS_ID);
    }

    public String getPackageName() {
        return mContext.getPackageName();
    }

    /**
     * False while the client is null or still connecting; BillingUtil.printInfos logs the state
     * each time it is false.
     */
    @MainThread
    public boolean isReady() {
        ensureMainThread("isReady");

        boolean status = (billingClient != null && billingClient.isReady());
        if (!status) {
            BillingUtil.printInfos(this);
        }

        return status;
    }

    /**
     * Returns quietly when the client is not ready or the SKU has no loaded product details, so
     * products must be synced before launching.
     */
    @MainThread
    public void launchPurchase(@NonNull Activity act, String sku, @Nullable IapGradeStrategy gradeStrategy) {
        if (!isReady()) {
            return;
        }

        ensureMainThread("launchPurchase");

        ProductInfo details = findProductDetailsBySku(sku);
        if (details == null) {
            if (isDebug) {
                billingLog("could not found right sku:" + sku);
            }
            return;
        }

        // This check only logs when the SKU is already owned; the billing flow is launched either
        // way.
        if (mPurchaseList != null && mPurchaseList.size() > 0) {

            for (Purchase purchase : mPurchaseList) {
                if (purchase.getProducts().contains(sku) && BillingUtil.isPurchased(purchase)) {
                    billingLog("already purchased " + sku);
                    break;
                }
            }
        }

        if (billingClient != null) {
            // The account ID sent with the flow is the MD5 of the Firebase ID; it stays null when
            // that ID or its hash is empty.
            String obfuscatedAccountId = null;
            String firebaseid = mPropertys.getString(CONST_KEY_FIREBASEID);
            if (!TextUtils.isEmpty(firebaseid)) {
                String encrypt = BillingUtil.encryptMD5ToString(firebaseid);
                if (!TextUtils.isEmpty(encrypt)) {
                    if (isDebug) {
                        billingLog("setObfuscatedAccountId:" + encrypt);
                    }
                    obfuscatedAccountId = encrypt;
                }
            }
            // Flow params come from the product details plus the optional upgrade strategy; the
            // last argument joins e_2.b(mContext) with a fixed suffix.
            BillingFlowParams billingFlowParams = details.buildBillingFlowParams(obfuscatedAccountId, gradeStrategy, e_2.b(mContext) + "_2.0.1.17.1");
            billingClient.launchBillingFlow(act, billingFlowParams);
        }
    }

    private void billingLog(String msg) {
        IapInfo.INSTANCE.getLogger().debug(msg);
    }

    /**
     * Prints each product detail only in debug mode and skips null or empty lists.
     */
    private void log(@Nullable List<ProductDetails> list, String msg) {
        if (!isDebug || list == null || list.isEmpty()) {
            return;
        }

        for (ProductDetails item : list) {
            billingLog(msg + item.toString());
        }
    }

    /**
     * Builds the purchase event bundle from source and product ID, adds the extra parameters, and
     * saves it in mPropertys under CONST_KEY_EXTRA, which is then passed to BillingEvent as part
     * of mPropertys.
     */
    public void logPurchase(PurchaseInfo info, String source) {
        IapInfo.INSTANCE.getLogger().info("Android购买成功打点 orderId:" + info.orderId + " 来源:" + source);
        Bundle bundle = new Bundle();
        bundle.putString("from", source);
        bundle.putString("type", info.productId);
        bundle.putString("source", source);
        bundle.putString("product_id", info.productId);

        // Extra values that are not Strings are stored through toString(), so every key in the
        // event bundle holds a String.
        Bundle extra = mPropertys.getBundle(CONST_KEY_EXTRA_EX);
        if (extra != null) {
            for (String key : extra.keySet()) {
                Object value = extra.get(key);
                if (value instanceof String) {
                    bundle.putString(key, (String) value);
                } else {
                    bundle.putString(key, value.toString());
                }
            }
        }
        mPropertys.putBundle(CONST_KEY_EXTRA, bundle);

        // Server verification runs for every source when enabled, including the two resume sources
        // that return early below.
        if (validSendService) {
            sendService.sendBillingVerify(mContext, info);
        }

        // The resume sources stop here, so they are verified but send no success event.
        if (source.equals("onResumeOffset") ||
                source.equals("cachePurchaseResume")) {
            return;
        }

        BillingEvent.INSTANCE.onPurchaseSuccessEvent(mContext, info, mPropertys);

        // The IapInfo report runs only once the config has been ready and only for order IDs
        // starting with "GPA".
        if (BillingManager.INSTANCE.isEverConfigReady()) {
            if (info.orderId.startsWith("GPA")) {
                IapInfo.INSTANCE.logPurchase(info, source);
            }
        }
    }

    @MainThread
    public void removeBillingCallback(BillingCallback billingCallback) {
        if (billingCallback == null) {
            return;
        }

        ensureMainThread("removeBillingCallback");
        if (billingCallbacks.contains(billingCallback)) {
            billingCallbacks.remove(billingCallback);
        }
    }

    /**
     * Example with the starting value 3: the first disconnect logs "connectFailed 0", drops the
     * count to 2 and logs "reConnect try 1"; after three retries the count is 0 and the next
     * disconnect goes to billingClientStateListener.
     */
    @Override
    public void onBillingServiceDisconnected() {
        ensureMainThread("onBillingServiceDisconnected");
        billingLog("billing connectFailed " + (3 - disConnectCountTime));
        mainHandler.post(() -> {
            if (disConnectCountTime > 0) {
                --disConnectCountTime;
                billingLog("billing reConnect try " + (3 - disConnectCountTime) + "...");
                // The client may have been cleared by endConnect before this posted block runs, in
                // which case no retry is made.
                if (billingClient != null) {
                    billingClient.startConnection(this);
                }
            } else {
                if (billingClientStateListener != null) {
                    billingClientStateListener.onBillingServiceDisconnected();
                }
            }
        });
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        ensureMainThread("onBillingSetupFinished");
        billingLog("billing connectFinish");
        // With the default listener from startConnect this posts onConnectedResponse(true) to
        // every callback.
        if (billingClientStateListener != null) {
            billingClientStateListener.onBillingSetupFinished(billingResult);
        }
    }

    @Override
    public void onConnectedResponse(boolean success) {
        for (BillingCallback billingCallback : billingCallbacks) {
            billingCallback.onConnectedResponse(success);
        }
    }

    /**
     * Clears the in-progress flag so syncProductInfo can run again, and replaces the cached
     * product list that purchase mapping and launchPurchase search.
     */
    @Override
    public void onProductDetailsResponse(@Nullable List<? extends ProductInfo> productDetails) {
        isSyncProductInfo = false;

        mProductDetails.clear();
        mProductDetails.addAll(productDetails);

        for (BillingCallback billingCallback : billingCallbacks) {
            billingCallback.onProductDetailsResponse(mProductDetails);
        }
    }

    @Override
    public void onPurchaseFailed(@NonNull BillingResult billingResult) {
        for (BillingCallback billingCallback : billingCallbacks) {
            billingCallback.onPurchaseFailed(billingResult);
        }
    }

    @Override
    public void onPurchaseSuccess(@NonNull PurchaseInfo purchaseInfo) {
        for (BillingCallback billingCallback : billingCallbacks) {
            billingCallback.onPurchaseSuccess(purchaseInfo);
        }
    }

    /**
     * Every purchase update from the client goes to purchasesUpdatedListener; the default one set
     * in startConnect runs handlePurchase for OK results and onPurchaseFailed otherwise.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        ensureMainThread("onPurchasesUpdated");
        if (isDebug) {
            billingLog("onPurchasesUpdated " + billingResult.getResponseCode());
        }

        if (purchasesUpdatedListener != null) {
            purchasesUpdatedListener.onPurchasesUpdated(billingResult, purchases);
        }
    }

    @Override
    public void onQueryPurchasedResponse(@Nullable List<? extends PurchaseInfo> queryPurchases) {
        for (BillingCallback billingCallback : billingCallbacks) {
            billingCallback.onQueryPurchasedResponse(queryPurchases);
        }
    }

    public void setAdjustAdId(String adAdid) {
        if (isDebug) {
            billingLog("setAdjustAdId " + adAdid);
        }
        mPropertys.putString(CONST_KEY_ADJUSTADID, adAdid);
    }

    public void setAfId(String afId) {
        if (isDebug) {
            billingLog("setAfid " + afId);
        }
        mPropertys.putString(CONST_KEY_AFID, afId);
    }

    public void setBillingClientStateListener(BillingClientStateListener listener) {
        this.billingClientStateListener = listener;
    }

    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    /**
     * Stored under CONST_KEY_CONSUMABLE; false makes handlePurchase only report purchases without
     * consuming or acknowledging them.
     */
    public void setDefaultConsumeEnable(boolean canConsume) {
        if (isDebug) {
            billingLog("setDefaultConsumeEnable " + canConsume);
        }
        mPropertys.putBoolean(CONST_KEY_CONSUMABLE, canConsume);
    }

    public void setEnableValidSendService(boolean enableValidService) {
        this.validSendService = enableValidService;
    }

    public void setEventAdjustSubsId(String eventId) {
        mPropertys.putString(CONST_KEY_EVENT_ADJUST_SUBS_ID, eventId);
    }

    public void setEventExtraParam(Bundle extra) {
        mPropertys.putBundle(CONST_KEY_EXTRA_EX, extra);
    }

    /**
     * In debug mode the log also shows the MD5 of the ID, the same value launchPurchase sends as
     * the account ID.
     */
    public void setFirebaseId(String fireId) {

        if (isDebug) {
            if (TextUtils.isEmpty(fireId)) {
                billingLog("setFirebaseId " + fireId);
            } else {
                billingLog("setFirebaseId " + fireId + ", encrypt:" + BillingUtil.encryptMD5ToString(fireId));
            }
        }

        mPropertys.putString(CONST_KEY_FIREBASEID, fireId);
    }

    /**
     * Recreates the send service if it was set to null, so the host always reaches an instance.
     */
    public void setHost(String host) {
        if (sendService == null) {
            sendService = new SendService();
        }
        if (isDebug) {
            billingLog("setHost " + host);
        }
        sendService.setHost(host);
    }

    public void setPurchasesUpdatedListener(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /**
     * A callback that is already registered makes this return early, before the SKUs are appended
     * and before any connection starts.
     */
    @MainThread
    public void startConnect(Context context, List<SkuInfo> skuInfoList, BillingCallback billingCallback) {
        ensureMainThread("startConnect");
        if (billingCallbacks.contains(billingCallback)) {
            return;
        }
        billingCallbacks.add(billingCallback);

        appendSkuList(skuInfoList);
        startConnect(context);
    }

    private void startConnect(Context context) {
        // The handler is created once and reused; every client callback posts through it to the
        // main looper.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mContext = context.getApplicationContext();
        // Without a network connection the callbacks get onConnectedResponse(false) and no client
        // is built.
        if (!AppUtils.isNetworkConnected(mContext)) {
            billingLog("billing connectFailed because network error!");
            onConnectedResponse(false);
            return;
        }

        // Default listeners are installed only if none were set, so a listener set beforehand
        // replaces the built-in handlePurchase and connected-response handling.
        if (purchasesUpdatedListener == null) {
            purchasesUpdatedListener = (billingResult, purchases) -> {
                mainHandler.post(() -> {
                    IapInfo.INSTANCE.sendEvent("IapPurchaseStep2",
                            "onPurchaseCallback",
                            BillingUtil.getStringResponseCode(billingResult.getResponseCode()));

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        handlePurchase(purchases, billingResult);
                    } else {
                        for (BillingCallback billingCallback : billingCallbacks) {
                            billingCallback.onPurchaseFailed(billingResult);
                        }
                    }
                });
            };
        }

        if (billingClientStateListener == null) {
            billingClientStateListener = new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    mainHandler.post(() -> Billing.this.onConnectedResponse(false));
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    mainHandler.post(() -> Billing.this.onConnectedResponse(true));
                }
            };
        }

        // This object is both the purchases listener and the connection listener, so
        // onPurchasesUpdated and the setup callbacks route through the fields set above.
        this.billingClient = BillingClient.newBuilder(mContext)
                .setListener(this).enablePendingPurchases()
                .build();

        // BillingV3 is rebuilt on each connect so it shares the new client.
        billingV3 = new BillingV3(context, this.billingClient, isDebug);
        billingLog("billing startConnection");
        this.billingClient.startConnection(this);
    }
}
