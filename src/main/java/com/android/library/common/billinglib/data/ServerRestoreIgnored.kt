/*
 * A server restore result handler that discards the flag and returns null.
 */
package com.android.library.common.billinglib.data

internal object ServerRestoreIgnored :Function1<Boolean, Void?> {
    override fun invoke(p1: Boolean): Void? {
        return null
    }
}
