/*
 * Asks SocialMediaClient whether the app's package name has a social-media record, and turns a
 * positive answer into a ChannelInfo holding the channel name and kolName. hasRecordStatus goes
 * from -1 to 1 when a record is found, or to 0 when none is found or the request fails. The
 * callback runs in every case with socialMediaResult, which stays null unless a record was found.
 * NaturalUserConfig reads isRecordReady for completion and hasNoChannelInfo for priority.
 */
package app.trafficsource;

import android.app.Application;
import android.text.TextUtils;

import logger.AppLogger;
import logger.Loggers;
import logger.LogSwitch;

import com.ufoto.trafficsource.net.SocialMediaInfo;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import request.RequestCallback;
import request.SocialMediaClient;

public final class SocialMediaSource extends AbstractTrafficSource {
    /**
     * Empty rather than null, so hasNoChannelInfo stays true until a record supplies names.
     */
    public String channelName = "";
    public String kolName = "";
    public int hasRecordStatus = -1;
    public ChannelInfo socialMediaResult;

    public final void init(final Function1<? super ChannelInfo, Unit> block, Application application) {
        (LogSwitch.isEnabled(Globals.instance) ? Loggers.enabled : Loggers.disabled).debug("SocialMediaSource", "init");
        SocialMediaClient.Companion.getInstance().requestSocialMediaChannel(application.getPackageName(), new RequestCallback<SocialMediaInfo>() {
            @Override
            public void onFail(int statusCode, String msgStatus, Throwable e) {
                AppLogger logger = (LogSwitch.isEnabled(Globals.instance) ? Loggers.enabled : Loggers.disabled);
                logger.error("NaturalUserConfig", "requestSocialMediaChannel error : " + msgStatus + "}");
                // A failure still counts as an answer, so the overall readiness check is not
                // blocked; socialMediaResult stays null.
                hasRecordStatus = 0;
                block.invoke(SocialMediaSource.this.socialMediaResult);
            }

            @Override
            public void onSuccess(SocialMediaInfo response) {
                AppLogger externalLogger = (LogSwitch.isEnabled(Globals.instance) ? Loggers.enabled : Loggers.disabled);
                externalLogger.debug("NaturalUserConfig", "SocialMediaSource onSuccess response: " + response.getHasRecord() + ",  " + response.getKolName() + " ," + response.getChannelName());
                externalLogger = (Globals.instance.getInstance().getConfig().isLogEnabled() ? Loggers.enabled : Loggers.disabled);
                externalLogger.debug("NaturalUserConfig", "response  hasRecord: " + response.getHasRecord());

                if (response.getHasRecord()) {
                    hasRecordStatus = 1;
                    channelName = response.getChannelName();
                    kolName = response.getKolName();
                    // kolName fills the campaign slot, and the category, resource id and source
                    // name are empty strings, unlike parsed links, where absent parameters are
                    // null and the source name is set.
                    socialMediaResult = new ChannelInfo(channelName, kolName, "", "", "");

                    externalLogger = (LogSwitch.isEnabled(Globals.instance) ? Loggers.enabled : Loggers.disabled);
                    externalLogger.debug("NaturalUserConfig", "SocialMediaSource user channelName: " + channelName + ", kolName: " + kolName);

                } else {
                    hasRecordStatus = 0;
                    externalLogger = (LogSwitch.isEnabled(Globals.instance) ? Loggers.enabled : Loggers.disabled);
                    externalLogger.debug("NaturalUserConfig", " not SocialMediaSource user");
                }
                // Invoked after the fields are set, so the readiness check run by the callback
                // sees hasRecordStatus and the names.
                block.invoke(SocialMediaSource.this.socialMediaResult);
            }
        });
    }

    @Override
    public String getSourceName() {
        return "SocialMediaSource";
    }

    public final boolean isRecordReady() {
        return this.hasRecordStatus != -1;
    }

    /**
     * Checks the names, not socialMediaResult, so a record with both names empty counts as no
     * channel info even though socialMediaResult was set.
     */
    public final boolean hasNoChannelInfo() {
        return TextUtils.isEmpty(this.channelName) && TextUtils.isEmpty(this.kolName);
    }
}
