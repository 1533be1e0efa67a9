/*
 * Runnable that sends the stored map to Dart as the "deeplinkCallback" method on the given
 * channel.
 */
package com.ai.bliss

import io.flutter.plugin.common.MethodChannel

class DeeplinkCallback : Runnable {
    val channel: MethodChannel
    val param: Map<String, String>

    constructor(channel: MethodChannel, params: Map<String, String>) {
        this.channel = channel
        param = params
    }

    /**
     * MainActivity posts this runnable through runOnUiThread, because MethodChannel calls must be
     * made on the platform main thread.
     */
    override fun run() {
        channel.invokeMethod("deeplinkCallback", param)
    }
}
