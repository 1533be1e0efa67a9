/*
 * Helpers for screen and window handling: reading the real display size, sizing dialog windows,
 * setting status-bar icon contrast, letting windows use cutout areas, hiding system bars, and
 * sorting devices by maker and aspect ratio. Every method works on a Window or Activity passed in,
 * and the object keeps no state of its own. fullscreenImplyHideState calls fitsNotchScreen before
 * it sets visibility flags, so the cutout mode is in place when the layout goes full-screen. Both
 * aspect-ratio checks use getAvailableScreenSize, which reads real metrics that include system-bar
 * areas.
 */
package com.android.library.common.billinglib.tools

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import app.util.ScreenUtils
import java.util.Locale

// Density utils
object DensityUtils {

    // 状态栏高度默认配置
    const val STATUS_HEIGHT_DEFAULT = 0

    /**
     * Get the color by colorResource ID
     * @param context Context
     * @param colorResourceId Int
     * @return Int
     */
    fun getColor(context: Context, @ColorRes colorResourceId: Int): Int {
        return ContextCompat.getColor(context, colorResourceId)
    }

    /**
     * 获取屏幕真实宽度
     * @return Int
     */
    fun getRealWeight(window: Window):Int {
        val dm = DisplayMetrics()
        // getRealMetrics measures the whole display, including areas taken by system bars, so the
        // width is not reduced by bars.
        window.windowManager.defaultDisplay.getRealMetrics(dm)
        return dm.widthPixels
    }

    private fun getRealHeight(window: Window):Int {
        val dm = DisplayMetrics()
        window.windowManager.defaultDisplay.getRealMetrics(dm)
        return dm.heightPixels
    }

    /**
     * 对话框设置为全屏幕显示
     * @param window Window?
     */
    fun setWindowAttributesWithDialog(window: Window?) {
        window?.apply {
            val layoutParams = attributes
            // Width comes from ScreenUtils, but height comes from real metrics, so the dialog
            // height also covers the system-bar area.
            layoutParams.width = ScreenUtils.getScreenWidth(context)
            layoutParams.height = getRealHeight(this)
            // Assigning attributes back is what makes the window apply the edited params.
            attributes = layoutParams
        }
    }

    /**
     * 设置状态栏是否为深色
     * @param deepText Boolean 是否为深色
     * @param window Window?
     */
    fun setStatusDeepText(deepText:Boolean, window: Window?) {
        if (window != null) {
            // When the controller is null, nothing changes. isAppearanceLightStatusBars set to
            // true asks for dark status-bar icons, so deepText true means dark text.
            ViewCompat.getWindowInsetsController(window.decorView)?.apply {
                isAppearanceLightStatusBars = deepText
            }
        }
    }

    /**
     * 适配异性屏
     * @param window Window?
     */
    fun fitsNotchScreen(window: Window?) {
        // Cutout modes exist from API 28 (P), so earlier versions and a null window return with no
        // change.
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }
        // Any exception while setting the cutout mode is swallowed, and the window keeps its
        // previous attributes.
        try {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        } catch (ignored: Exception) {

        }
    }

    /**
     * 全屏隐藏状态（适配异形屏）
     * @param window Window?
     */
    fun fullscreenImplyHideState(window:Window?) {
        if(window != null) {
            val decor = window.decorView
            fitsNotchScreen(window)
            // Starting from 0 replaces every flag already set on the decor view instead of adding
            // to them.
            var visibility = 0
            visibility = visibility or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            visibility = visibility or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            visibility = visibility or View.SYSTEM_UI_FLAG_FULLSCREEN
            visibility = visibility or View.SYSTEM_UI_FLAG_IMMERSIVE
            // With IMMERSIVE_STICKY, a swipe shows the bars only for a short time before they hide
            // again.
            visibility = visibility or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            decor.systemUiVisibility = visibility
        }
    }

    //厂商
    val isVivo:Boolean
        get() = Build.MANUFACTURER.lowercase(Locale.getDefault()).contains("vivo")
    /**
     * Both checks test whether the lowercase Build.MANUFACTURER contains the word, so any maker
     * name that includes it matches.
     */
    val isOppo:Boolean
        get() = Build.MANUFACTURER.lowercase(Locale.getDefault()).contains("oppo")
    /**
     * 是否异性特殊屏
     */
    fun isSpecialNotch():Boolean {
       // This is true only for vivo on API 24 to 27, because SDK_INT must be above M (23) and
       // below P (28). For example, vivo on API 26 gives true, and on API 28 gives false.
       if(isVivo && Build.VERSION.SDK_INT > Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
           return true
       }

        return false
    }

    /**
     * 判断是否是比较长的屏幕（长宽比大于2.0）
     * @return true：长宽比大于2.0
     */
    fun isLongScreenDevice(activity: Activity):Boolean {
        val size = getAvailableScreenSize(activity)
        // The ratio is height over width in the current orientation. For example, 1080x2340 gives
        // 2.17, which is true, and 1080x1920 gives 1.78, which is false. In landscape the ratio
        // drops below 1.
        val proportion = size.y.toFloat() / size.x
        return proportion > 2.0f
    }

    /**
     * 判断是否是半长屏（长宽比小于2.16）
     * @return true：长宽比小于2.16
     */
    fun isLongHalfScreenDevice(activity: Activity):Boolean {
        val size = getAvailableScreenSize(activity)
        val proportion = size.y.toFloat() / size.x
        // 1080x2280 gives 2.11, which is true here and also true for isLongScreenDevice. 1080x2340
        // gives 2.17, which is false here.
        return proportion < 2.16f
    }

    /**
     * 获取屏幕真实size
     *
     * @return 一个返回屏幕size的point
     */
    private fun getAvailableScreenSize(activity: Activity):Point {
        val defaultDisplay = activity.windowManager.defaultDisplay
        val dm = DisplayMetrics()
        defaultDisplay.getRealMetrics(dm)
        val width = dm.widthPixels
        val height = dm.heightPixels
        return Point(width, height)
    }
}
