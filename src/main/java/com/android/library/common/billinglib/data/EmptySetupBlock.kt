/*
 * A shared no-op setup callback; invoking it does nothing.
 */
package com.android.library.common.billinglib.data

private object EmptySetupBlock : () -> Unit{
    override fun invoke() {
    }
}
