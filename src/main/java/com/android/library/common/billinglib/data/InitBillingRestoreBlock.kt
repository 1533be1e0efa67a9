/*
 * A callable that starts BillingManager's lifecycle auto-restore for the given context, tagged
 * with the source "configuration".
 */
package com.android.library.common.billinglib.data

import android.content.Context

private class InitBillingRestoreBlock(
    private val context: Context
) : () -> Unit {

    override fun invoke() {
        BillingManager.lifecycleCallback.autoRestore(this@InitBillingRestoreBlock.context, "configuration")
    }
}
