package com.cydelor.network.shine.retrofit.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.QueryMap
import retrofit2.http.Streaming
import retrofit2.http.Url

interface IApiService {

    /**
     * @param path 请求路径
     * @param headers 头部
     */
    @GET
    fun syncGet(
        @Url path: String,
        @HeaderMap headers: Map<String, String>
    ): Call<String>

    /**
     * @param path 请求路径
     * @param headers 头部
     * @param params 参数
     */
    @GET
    fun syncGet(
        @Url path: String,
        @QueryMap params: Map<String, String>,
        @HeaderMap headers: Map<String, String>,
    ): Call<String>

    /**
     * @param path 请求路径
     * @param headers 头部
     * @param params 参数
     */
    @POST
    fun syncPost(
        @Url path: String,
        @QueryMap params: Map<String, String>,
        @HeaderMap headers: Map<String, String>,
    ): Call<String>

    /**
     * @param path 请求路径
     * @param headers 头部
     */
    @DELETE
    fun syncDelete(
        @Url path: String,
        @HeaderMap headers: Map<String, String>
    ): Call<String>

    /**
     * @param path 请求路径
     * @param headers 头部
     * @param params 参数
     */
    @DELETE
    fun syncDelete(
        @Url path: String,
        @QueryMap params: Map<String, String>,
        @HeaderMap headers: Map<String, String>,
    ): Call<String>

    /**
     * @param path 请求路径
     * @param headers 头部
     */
    @PUT
    fun syncPut(
        @Url path: String,
        @HeaderMap headers: Map<String, String>
    ): Call<String>

    /**
     * @param path 请求路径
     * @param body 请求体
     * @param headers 头部
     */
    @PUT
    fun syncPut(
        @Url path: String,
        @Body body: RequestBody,
        @HeaderMap headers: Map<String, String>
    ): Call<String>

    /**
     * @param path 请求路径
     * @param body 请求体
     * @param headers 头部
     */
    @POST
    fun syncPost(
        @Url path: String,
        @Body body: RequestBody,
        @QueryMap params: Map<String, String>,
        @HeaderMap headers: Map<String, String>
    ): Call<String>

    /**
     * @param path 请求路径
     * @param body 表单分段
     * @param params 参数
     * @param headers 头部
     */
    @Multipart
    @POST
    fun syncPost(
        @Url path: String,
        @Part body: List<MultipartBody.Part>,
        @QueryMap params: Map<String, String>,
        @HeaderMap headers: Map<String, String>,
    ): Call<String>

    /**
     * 同步下载，注意：需要在非 UI 线程中调用
     * @param path 请求路径
     * @param headers 头部
     */
    @Streaming
    @GET
    fun syncDownload(
        @Url path: String,
        @HeaderMap headers: Map<String, String>
    ): Call<ResponseBody>
}
