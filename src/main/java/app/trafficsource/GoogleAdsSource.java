/*
 * Waits for a deferred deep link kept in a private SharedPreferences file and reports the google
 * channel it carries to one callback. init handles a cached link at once; otherwise it schedules a
 * check on the main looper ten seconds later. In both cases it registers a preference listener for
 * later writes. Every path ends in handleDeepLink, which sets googleBean and calls notifyResult,
 * and the finished flag lets the callback fire only once. NaturalUserConfig.unregisterListeners
 * removes the listener through prefs and prefsListener.
 */
package app.trafficsource;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import logger.AppLogger;
import logger.LogSwitch;
import logger.Loggers;

import kotlin.Unit;

import app.ApplicationHolder;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Ref;

public final class GoogleAdsSource extends AbstractTrafficSource {
    public Function1<? super ChannelInfo, Unit> callback;
    public ChannelInfo googleBean;
    /**
     * Set by the first notifyResult; later links can still change googleBean but never reach the
     * callback again.
     */
    public boolean finished;
    public SharedPreferences prefs;
    public SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    public GoogleAdsSource() {
    }

    public final void init(Function1<? super ChannelInfo, Unit> block, Application application) {
        AppLogger logger = (LogSwitch.isEnabled(Globals.instance) ? Loggers.enabled : Loggers.disabled);
        logger.debug("GoogleAdsSource", "init");
        this.callback = block;
        Application app = ApplicationHolder.holder.getApplication();
        // With no application or with the source disabled in config, the callback gets a null
        // googleBean at once and no preference listener is registered.
        if (app == null || !Globals.instance.getInstance().getConfig().isGoogleAdsSourceEnabled()) {
            notifyResult();
            return;
        }

        // Held in a Ref so the delayed lambda can write the re-read value back into the same
        // holder.
        Ref.ObjectRef<String> deeplinkCache = new Ref.ObjectRef<>();
        deeplinkCache.element = getPrefs(app).getString("deeplink", null);
        logger = (LogSwitch.isEnabled(Globals.instance) ? Loggers.enabled : Loggers.disabled);
        logger.debug("GoogleAdsSource", "Deep link deeplinkCache: " + deeplinkCache.element);

        // A non-empty cached link is handled immediately, which finishes the source, and no
        // delayed check is scheduled.
        if (deeplinkCache.element != null && deeplinkCache.element.length() != 0) {
            handleDeepLink(deeplinkCache.element);
        } else {
            (new Handler(Looper.getMainLooper())).postDelayed(
                    () -> GoogleAdsSource.onDeepLinkTimeout(GoogleAdsSource.this, deeplinkCache, app), 10000L);
        }

        // Registered in both branches, so a later write of the deeplink key still updates
        // googleBean, even after the callback has fired.
        this.prefsListener = (sharedPreferences, key) -> onDeepLinkChanged(this, sharedPreferences, key);
        getPrefs(app).registerOnSharedPreferenceChangeListener(this.prefsListener);
    }

    public static final void onDeepLinkChanged(GoogleAdsSource source, SharedPreferences sharedPreferences, String key) {
        AppLogger externalLogger = (LogSwitch.isEnabled(Globals.instance) ? Loggers.enabled : Loggers.disabled);
        externalLogger.debug("GoogleAdsSource", "Deep link changed");
        // Writes to other keys only log; the timestamp is stored as raw double bits and is decoded
        // here only for the log line.
        if ("deeplink".equals(key)) {
            String deeplink = sharedPreferences.getString(key, null);
            long timestampBits = sharedPreferences.getLong("timestamp", 0L);
            double timestamp = Double.longBitsToDouble(timestampBits);
            externalLogger = (LogSwitch.isEnabled(Globals.instance) ? Loggers.enabled : Loggers.disabled);
            externalLogger.debug("GoogleAdsSource", "Deep link retrieved: " + deeplink + " cTime = " + timestamp);
            source.handleDeepLink(deeplink);
        }
    }

    // Runs 10 seconds after init when no deep link was cached yet.
    public static final void onDeepLinkTimeout(GoogleAdsSource source, Ref.ObjectRef<String> deeplinkCache, Application app) {
        // Skipped if a preference change already finished the source; otherwise the link is read
        // again and handled even when still null, which finishes with a null result.
        if (!source.finished) {
            deeplinkCache.element = source.getPrefs(app).getString("deeplink", null);
            AppLogger externalLogger = (LogSwitch.isEnabled(Globals.instance) ? Loggers.enabled : Loggers.disabled);
            externalLogger.debug("GoogleAdsSource", "Deep link deeplinkCache after 10s: " + deeplinkCache.element);
            source.handleDeepLink(deeplinkCache.element);
        }
    }

    public final boolean hasNoResult() {
        return this.googleBean == null;
    }

    /**
     * Keeps the parsed ChannelInfo only when its channel is exactly "google"; an empty link,
     * another channel such as channel_id=facebook, or a parse exception leaves googleBean null.
     * The finally block notifies on every path, including the early return.
     */
    public final void handleDeepLink(String deeplink) {
        try {
            if (deeplink != null && deeplink.length() != 0) {
                ChannelInfo channelInfo = parseTargetUri(Uri.parse(deeplink));
                if ("google".equals(channelInfo.getChannel())) {
                    this.googleBean = channelInfo;
                    return;
                }
            }

            this.googleBean = null;

            return;
        } catch (Exception ex) {
            AppLogger logger = (Globals.instance.getInstance().getConfig().isLogEnabled() ? Loggers.enabled : Loggers.disabled);
            logger.error("GoogleAdsSource", "dealSpData error " + ex.getMessage());
            this.googleBean = null;
        } finally {
            this.notifyResult();
        }
    }

    public final void notifyResult() {
        if (!this.finished) {
            AppLogger logger = (LogSwitch.isEnabled(Globals.instance) ? Loggers.enabled : Loggers.disabled);
            logger.debug("GoogleAdsSource", "response googleBean = " + this.googleBean);
            this.finished = true;
            Function1<? super ChannelInfo, Unit> block = this.callback;
            if (block != null) {
                block.invoke(this.googleBean);
            }

        }
    }

    @Override
    public String getSourceName() {
        return "GoogleAdsSource";
    }

    public final SharedPreferences getPrefs(Context context) {
        if (this.prefs == null) {
            // Opened lazily in private mode and cached, so that unregistering can reach the same
            // instance.
            this.prefs = context.getSharedPreferences("google.analytics.deferred.deeplink.prefs", Context.MODE_PRIVATE);
        }
        return this.prefs;
    }
}
