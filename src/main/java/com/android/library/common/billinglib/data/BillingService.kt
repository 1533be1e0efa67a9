/*
 * Retrofit interface for the billing backend, with one /billing/property path per method. Every
 * method takes a caller-supplied query map. The POST methods also take a prebuilt RequestBody, so
 * callers serialize the payload themselves. Each returns a Call, leaving it to the caller to run
 * the request sync or async and to unwrap the ApiResult envelope.
 */
package com.android.library.common.billinglib.data

import m4.ApiResult
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

internal interface BillingService {
    @POST("/billing/property/restore")
    fun restoreOrder(
        @QueryMap params: Map<String, String>,
        @Body body: RequestBody
    ): Call<ApiResult<IapOrderRestoreResponse?>?>

    /**
     * Unlike restore and verify, this endpoint's payload is already an IapResult, so it needs no
     * toIapSyncUserInfoResponse conversion.
     */
    @POST("/billing/property/userReport")
    fun syncUserInfo(
        @QueryMap params: Map<String, String>,
        @Body body: RequestBody
    ): Call<ApiResult<IapResult?>?>

    /**
     * Both the Call and its ApiResult are nullable here, so callers must null-check before
     * executing the call and after it returns.
     */
    @POST("/billing/property/issuePrivilegeV2")
    fun verifyPurchaseOrder(
        @QueryMap params: Map<String, String>,
        @Body body: RequestBody
    ): Call<ApiResult<IapVerifyOrderResponse?>?>?

    @POST("/billing/property/purchaseFailReport")
    fun requestPurchaseFailReport(
        @QueryMap params: Map<String, String>,
        @Body body: RequestBody
    ): Call<ApiResult<Boolean?>?>?

    @GET("/billing/property/getUpgradeInfo")
    fun receiveIapGradeStrategy(
        @QueryMap params: Map<String, String>,
        @Query("flag") flag: Int,
        @Query("uid") uid: String
    ): Call<ApiResult<IapGradeStrategy?>?>?

    @POST("/billing/property/complete")
    fun orderComplete(
        @QueryMap params: Map<String, String>,
        @Body body: RequestBody
    ): Call<ApiResult<IapOrderCompleteResponse?>?>?
}
