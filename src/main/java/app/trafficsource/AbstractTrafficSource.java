/*
 * Base for traffic sources: turns a deep-link URI into a ChannelInfo and checks whether the app is
 * on its first install. Subclasses supply only a source name, which tags both the debug log and
 * the returned ChannelInfo.
 */
package app.trafficsource;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;

import logger.AppLogger;
import logger.Loggers;
import logger.LogSwitch;

public abstract class AbstractTrafficSource {
    /**
     * Reads four optional query parameters, and any absent one stays null instead of failing; for
     * example ?channel_id=google&campaign_id=7 gives channel "google", campaign "7" and a null
     * category and resource id.
     */
    public final ChannelInfo parseTargetUri(Uri targetUri) {
        String appLinkCategory;
        if (targetUri.getQueryParameterNames().contains("group_id")) {
            appLinkCategory = targetUri.getQueryParameter("group_id");
        } else {
            appLinkCategory = null;
        }
        String appLinkResId;
        if (targetUri.getQueryParameterNames().contains("res_id")) {
            appLinkResId = targetUri.getQueryParameter("res_id");
        } else {
            appLinkResId = null;
        }
        String campaign;
        if (targetUri.getQueryParameterNames().contains("campaign_id")) {
            campaign = targetUri.getQueryParameter("campaign_id");
        } else {
            campaign = null;
        }
        String channel = targetUri.getQueryParameterNames().contains("channel_id")
                ? targetUri.getQueryParameter("channel_id") : null;
        // The logger is chosen on every call, so a change to the switch applies from the next
        // parse onward.
        AppLogger logger = (LogSwitch.isEnabled(Globals.instance) ? Loggers.enabled : Loggers.disabled);
        logger.debug(getSourceName(),
                "channel = " + channel + ", campaign = " + campaign + ", appLinkCategory = " + appLinkCategory
                + ", appLinkResId = " + appLinkResId);
        return new ChannelInfo(channel, campaign, appLinkCategory, appLinkResId, getSourceName());
    }

    public abstract String getSourceName();
    public final boolean isFirstInstall(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // True when the install and last-update times are equal, meaning the app has not been
            // updated since it was first installed.
            return packageInfo.firstInstallTime == packageInfo.lastUpdateTime;
        } catch (Throwable thrown) {
            // Any failure, including the checked exception getPackageInfo declares, leaves through
            // rethrow unchanged, even though this method declares no exceptions.
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable propagates as it is; the
        // RuntimeException return type only lets callers write throw and is never reached.
        throw (T) thrown;
    }
}
