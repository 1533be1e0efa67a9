/*
 * Parses a JSON response in two stages. Gson first reads the outer DefaultResponseModel. If that
 * model reports success, its d field is turned back into JSON and read again as the requested
 * type. A failed model or any parsing exception ends in a NATIVE RequestException.
 */
package com.cydelor.network.shine.parser

import com.cydelor.network.shine.exception.RequestException
import com.cydelor.network.shine.model.DefaultResponseModel
import com.cydelor.network.shine.utils.ShineLog
import java.lang.reflect.Type

/**
 * 默认的 JSON 解析器
 */
class DefaultParser : AbstractParser() {

    /**
     * 若解析出错，则抛出 RequestException
     */
    override fun <T> parse(url: String, data: String, type: Type): T {
        var resultModel: DefaultResponseModel? = null

        ShineLog.i(message = "${javaClass.simpleName}#parse() data = $data, type = $type")

        var errMsg: String? = null
        var exception: Throwable? = null

        try {
            // 解析 data 的外层格式：{"c":0,"d":{... T ...} }
            val responseModel: DefaultResponseModel =
                gson.fromJson(data, DefaultResponseModel::class.java)
            resultModel = responseModel

            if (responseModel.isSuccessful()) {
                // Sending d back through JSON lets Gson build the caller's runtime Type, which the
                // outer parse into DefaultResponseModel could not target.
                val resultJson: String = gson.toJson(responseModel.d)

                val result: T = gson.fromJson(resultJson, type)
                return result
            }
            errMsg = "responseModel is failure"
        } catch (e: Exception) {
            e.printStackTrace()
            errMsg = e.message
            exception = e
        }

        // The code falls back to -1 when the outer JSON itself failed to parse, because
        // resultModel is still null then.
        throw RequestException(
            RequestException.Type.NATIVE,
            originalRequestUrl = url,
            code = resultModel?.c ?: -1,
            message = "${javaClass.simpleName}#parse() failure\nerrMsg = $errMsg\nresponseModel = $resultModel\ndata = $data",
            throwable = exception
        )
    }
}
