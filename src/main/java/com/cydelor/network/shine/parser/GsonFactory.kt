/*
 * Supplies a new default Gson instance on each invocation.
 */
package com.cydelor.network.shine.parser

import com.google.gson.Gson

/**
 * 创建 Gson 实例
 */
internal object GsonFactory : () -> Gson {

    override fun invoke() = Gson()
}
