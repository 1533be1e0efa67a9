// Stand-in for the Adjust Flutter plugin (com.adjust.sdk.*): Adjust's attribution service can't
// be had here. It keeps and logs each link it is given and attributes nothing.
package com.adjust.sdk.flutter;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdjustSdk {
    /** The links the app has handed on, in order. */
    public static final List<Uri> openedUrls = new CopyOnWriteArrayList<>();

    public static void appWillOpenUrl(Uri url, Context context) {
        openedUrls.add(url);
        Log.d("Adjust", "appWillOpenUrl: " + url);
    }
}
