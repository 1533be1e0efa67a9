/*
 * Drives purchase restoration and the retry of cached purchase verifications from activity
 * lifecycle events. When an activity is created, autoRestore schedules one delayed restore per
 * launch, guarded by two volatile flags. On resume, another restore runs if the billing client is
 * ready and enough time has passed since BillingManager.restoreTime, and the required wait doubles
 * each time. Resume also re-verifies every purchase in BillingManager.cachedPurchaseInfoList on an
 * IO coroutine, and on destroy any purchases still cached are saved as failed orders.
 */
package com.android.library.common.billinglib.data

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.adjust.sdk.Adjust
import com.android.library.common.billinglib.Billing
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo
import com.android.library.common.billinglib.toJsonString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LifecycleCallback : Application.ActivityLifecycleCallbacks {
    /**
     * Set once the launch-time restore reports success or failure; after that, autoRestore only
     * logs and sends the unable event.
     */
    @Volatile
    var everRestoreWhenLaunch = false

    /**
     * True while a delayed restore is pending or running, so repeated onActivityCreated calls in
     * that window return early instead of starting a second one.
     */
    @Volatile
    var autoRestoring = false

    /**
     * Only a FragmentActivity context can trigger the restore; any other context, or any call
     * after the first restore has finished, goes to the else branch.
     */
    fun autoRestore(activity: Context, from: String = "onActivityCreated") {
        if (!everRestoreWhenLaunch && activity is FragmentActivity) {
            if (autoRestoring) return
            autoRestoring = true
            // Stamping restoreTime here, and again after the delay, makes onActivityResumed
            // measure its interval from this restore.
            BillingManager.restoreTime = System.currentTimeMillis()
            GlobalScope.launch(Dispatchers.IO) {
                // Waits one second off the main thread, then switches to Main to call restore.
                delay(1000)
                withContext(Dispatchers.Main) {
                    IapInfo.logger.info("界面触发自动恢复:$from")
                    BillingManager.restoreTime = System.currentTimeMillis()
                    // Both callbacks clear autoRestoring and set everRestoreWhenLaunch, so a
                    // failed launch restore is not retried on later activity creations either.
                    BillingManager.restore(
                            activity = activity as FragmentActivity,
                            countVip2UserProperties = true,
                            from = from,
                            successCallback = {
                                autoRestoring = false
                                everRestoreWhenLaunch = true
                            },
                            failedCallback = {
                                autoRestoring = false
                                everRestoreWhenLaunch = true
                            })
                }
            }
        } else {
            // Records why the restore was skipped: the source, the flag value, and whether the
            // context was a FragmentActivity.
            IapInfo.sendEvent("IAPVipServerRestore", mapOf(
                    "from" to from, "everRestoreWhenLaunch" to everRestoreWhenLaunch.toString(),
                    "isFragAct" to (activity is FragmentActivity).toString(),
                    "status" to "autoRestoreUnable"
            ))
            IapInfo.logger.debug("everRestoreWhenLaunch = $everRestoreWhenLaunch, context is FragmentActivity = ${activity is FragmentActivity}")
            IapInfo.logger.info("条件不满足触发自动恢复:$from")
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        autoRestore(activity)
    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityResumed(activity: Activity) {
        // The Adjust lookup repeats on each resume for as long as currentAdjustAdId stays null.
        if (Billing.getInstance().currentAdjustAdId == null) {
            IapInfo.logger.info("界面onResume设置adjust adid")
            Billing.getInstance().adjustAdId = Adjust.getAdid()
        }
        val billingReady = BillingManager.mBillingClient.isReady
        if (billingReady) {
            val time = System.currentTimeMillis()
            // If restoreOffsetTime were 60000, a resume 70 seconds after the last restore would
            // qualify; the offset would then go to 120000, 240000, 480000, and then stay capped at
            // 600000.
            if (activity is FragmentActivity && time - BillingManager.restoreTime >= BillingManager.restoreOffsetTime) {
                IapInfo.logger.info("界面(${activity::class.java.simpleName})onResume 满足restore条件(上一次restore时间与现在间隔>=${BillingManager.restoreOffsetTime})")
                BillingManager.restoreTime = System.currentTimeMillis()
                // double the interval between resume-triggered restores, capped at ten minutes
                BillingManager.restoreOffsetTime = (BillingManager.restoreOffsetTime * 2).coerceAtMost(10L * 60000)
                // Unlike the launch restore, this call passes countVip2UserProperties = false and
                // update = false and has no callbacks.
                BillingManager.restore(
                        activity = activity as FragmentActivity,
                        countVip2UserProperties = false,
                        from = "onResumeOffset",
                        update = false
                )
            } else {
                IapInfo.logger.info("界面(${activity::class.java.simpleName})onResume 不满足restore条件(上一次restore时间与现在间隔>=${BillingManager.restoreOffsetTime})")
            }
        } else {
            IapInfo.logger.info("界面(${activity::class.java.simpleName})onResume 不满足restore条件(billingReady:$billingReady)")
        }

        // Cached purchases are retried only while the billing client is ready.
        if (!billingReady) return
        GlobalScope.launch(Dispatchers.IO) {
            // A snapshot is iterated so that removing entries from cachedPurchaseInfoList inside
            // the loop does not disturb the iteration.
            val copy: MutableList<PurchaseInfo> = ArrayList()
            copy.addAll(BillingManager.cachedPurchaseInfoList)
            val iterator: MutableIterator<PurchaseInfo> = copy.iterator()
            while (iterator.hasNext()) {
                val purchaseInfo = iterator.next()
                val result = CreditsGrantUtils.requestVerifyPurchaseOrder(purchaseInfo, "cachePurchaseResume")
                // Each purchase is removed after a single verification attempt, whether or not it
                // succeeds, so a failed one is not retried on later resumes.
                BillingManager.cachedPurchaseInfoList.remove(purchaseInfo)
                // Only a successful verification logs the purchase with the billing client; both
                // outcomes send IapPurchaseStep3, differing only in the verifyFinish or
                // verifyFailed key.
                if (result) {
                    withContext(Dispatchers.Main) {
                        BillingManager.mBillingClient.logPurchase(purchaseInfo, "cachePurchaseResume")
                        IapInfo.sendEvent("IapPurchaseStep3", mapOf(
                                "productId" to purchaseInfo.productId,
                                "time" to System.currentTimeMillis().toString(),
                                "verifyFinish" to "cachePurchaseResume",
                                "from" to "cachePurchaseResume"
                        ))
                        IapInfo.logger.info("结束购买商品 " + purchaseInfo.productId)
                    }

                } else {
                    withContext(Dispatchers.Main) {
                        IapInfo.sendEvent("IapPurchaseStep3", mapOf(
                                "productId" to purchaseInfo.productId,
                                "time" to System.currentTimeMillis().toString(),
                                "verifyFailed" to "cachePurchaseResume",
                                "from" to "cachePurchaseResume"
                        ))
                        IapInfo.logger.info("结束购买商品 " + purchaseInfo.productId)
                    }
                }
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {
        // Drops the target context stored under this activity's key.
        BillingManager.clearTargetContext(BillingManager.key(activity))
        // Purchases still cached when any activity is destroyed are persisted as JSON through
        // saveFailedOrder; the list itself is not cleared here.
        if (BillingManager.cachedPurchaseInfoList.isNotEmpty()) {
            BillingManager.cachedPurchaseInfoList.forEach {
                IapInfo.saveFailedOrder(it.toJsonString())
            }
        }
    }
}
