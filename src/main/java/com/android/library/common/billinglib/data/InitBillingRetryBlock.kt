/*
 * Retries billing initialization after a failed attempt. It waits 6000 ms in a GlobalScope
 * coroutine, then calls BillingManager.initBilling on the main thread with the same context and
 * user id.
 */
package com.android.library.common.billinglib.data

import android.content.Context
import com.android.library.common.billinglib.IapInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class InitBillingRetryBlock(
    private val context: Context,
    private val userId: String
) : () -> Unit {

    override fun invoke() {
        IapInfo.logger.debug("初始化失败 延迟6秒重试")
        GlobalScope.launch {
            // Each invocation schedules its own retry, and nothing here cancels or limits repeated
            // retries.
            delay(6000)
            withContext(Dispatchers.Main) {
                BillingManager.initBilling(this@InitBillingRetryBlock.context, this@InitBillingRetryBlock.userId)
            }
        }
    }
}
