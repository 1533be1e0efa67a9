/*
 * Small stateless helpers on a singleton object, all exposed to Java as statics through
 * @JvmStatic. They read the package name, compare a date with today, check connectivity through
 * ConnectivityManager, compare a URL's host with a delivery host, detect the leanback system
 * feature, and post work to the main looper. No method keeps state between calls.
 */
package app.util

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.Calendar
import java.util.Date

object AppUtils {

    @JvmStatic
    fun getAppPackageName(context: Context): String {
        return context.packageName
    }

    /**
     * Compares year, month and day of month in the default time zone. A date at 23:59 yesterday
     * gives false, and so does null.
     */
    @JvmStatic
    fun isSameDay(date: Date?): Boolean {
        if (date == null) {
            return false
        }
        val nowCal = Calendar.getInstance()
        val dateCal = Calendar.getInstance()
        dateCal.time = date
        val yearNow = nowCal.get(Calendar.YEAR)
        val monthNow = nowCal.get(Calendar.MONTH)
        val dayOfMonthNow = nowCal.get(Calendar.DAY_OF_MONTH)
        val yearDate = dateCal.get(Calendar.YEAR)
        val monthDate = dateCal.get(Calendar.MONTH)
        val dayOfMonthDate = dateCal.get(Calendar.DAY_OF_MONTH)
        return (yearNow == yearDate && monthNow == monthDate && dayOfMonthNow == dayOfMonthDate)
    }

    /**
     * A missing ConnectivityManager yields false on both branches.
     */
    @JvmStatic
    @SuppressLint("ServiceCast")
    fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // From API 23 (M) on, the active network must report NET_CAPABILITY_INTERNET. Older
        // releases fall back to NetworkInfo, which must be connected-or-connecting and available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val networkCapabilities = connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
            if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return true
            }
        } else {
            val activeNetworkInfo = connectivityManager?.activeNetworkInfo
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting && activeNetworkInfo.isAvailable
        }
        return false
    }

    @JvmStatic
    fun isDifferentHost(currentUrl: String, deliveryHost: String?): Boolean {
        val url1 = Uri.parse(currentUrl)
        val host1 = url1.host
        val url2String = String.format("https://%s/delivery/appcmp_v5.php", deliveryHost)
        val url2 = Uri.parse(url2String)
        val host2 = url2.host

        return host1 != null && host2 != null && !host1.equals(host2, ignoreCase = true)
    }


    @JvmStatic
    fun isLeanbackDevice(context: Context): Boolean {
        return context.packageManager.hasSystemFeature("android.software.leanback")
    }

    /**
     * Always posts the action, even from the main thread, so it runs on a later loop pass rather
     * than inline.
     */
    @JvmStatic
    fun runOnMainThread(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post {
            // doing in MainThread
            action()
        }
    }


}
