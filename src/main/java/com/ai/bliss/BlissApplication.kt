/*
 * Sets up the process at start: logging, then the SDK configuration, then Globals.
 */
package com.ai.bliss

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import app.trafficsource.Globals
import app.trafficsource.SdkConfig
import core.BaseApplication
import logging.LogSettings
import logging.LogUtil

class BlissApplication : BaseApplication() {

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
    }

    /**
     * super.onCreate runs first. MainActivity later calls attach and addListener through
     * Globals.get(), which follows this init.
     */
    @SuppressLint("Range")
    override fun onCreate() {
        super.onCreate()
        LogUtil.init()
        // Turns LogSettings off even though the SdkConfig below enables its own logging.
        LogSettings.setEnabled(false)
        Log.d("BlissApplication", "onCreate")

        val config = SdkConfig.Builder()
            .setDebug(false)
            .setLogEnabled(true)
            .build()
        Globals.get().init(this, config, "https://service.example", false)
    }
}
