package com.cydelor.network.shine.retrofit.manager

import com.cydelor.network.shine.config.RequestMethod
import com.cydelor.network.shine.config.RequestOptions

/**
 * 是否下载请求
 */
fun RequestOptions.isDownloadType(): Boolean =
        this.requestMethod == RequestMethod.GET && !this.downloadSavedPath.isNullOrEmpty()
