package app.trafficsource;

import android.app.Application;
import android.text.TextUtils;

import logger.AppLogger;
import logger.Loggers;
import logger.LogSwitch;

import com.ufoto.trafficsource.net.SocialMediaInfo;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import app.trafficsource.ChannelInfo;
import app.trafficsource.Globals;
import request.RequestCallback;
import request.SocialMediaClient;

/**
 * Asks a remote service whether this package has a social media record, and calls back once per
 * response, on success or failure.
 */
public final class SocialMediaSource extends AbstractTrafficSource {
    public String channelName = "";
    public String kolName = "";
    /**
     * -1 means no answer yet, 0 means no record or a failed request, and 1 means a record was
     * found. isRecordReady is true for 0 and 1.
     */
    public int hasRecordStatus = -1;
    public ChannelInfo socialMediaResult;

    public final void init(final Function1<? super ChannelInfo, Unit> block, Application application) {
        (((LogSwitch)null).isEnabled(Globals.instance) ? Loggers.enabled : Loggers.disabled).debug("SocialMediaSource", "init");
        SocialMediaClient.Companion.getInstance().requestSocialMediaChannel(application.getPackageName(), new RequestCallback() {
            @Override
            public void onFail(int statusCode, String msgStatus, Throwable e) {
                AppLogger logger = (((LogSwitch)null).isEnabled(Globals.instance) ? Loggers.enabled : Loggers.disabled);
                String sectorTag = "NaturalUserConfig";
                String logmsg = "requestSocialMediaChannel error : " + msgStatus + "}";
                logger.error(sectorTag, logmsg);
                // A failure still counts as an answer, so overall readiness is not held up. The
                // callback receives socialMediaResult unchanged.
                hasRecordStatus = 0;
                block.invoke(SocialMediaSource.this.socialMediaResult);
            }

            @Override
            public void onSuccess(Object o) {
                SocialMediaInfo response = (SocialMediaInfo) o;
                ChannelInfo socialMediaChannelInfo;

                AppLogger externalLogger = (((LogSwitch)null).isEnabled(Globals.instance) ? Loggers.enabled : Loggers.disabled);
                String sectorTag = "NaturalUserConfig";
                String message = "SocialMediaSource onSuccess response: " + response.getHasRecord() + ",  " + response.getKolName() + " ," + response.getChannelName();

                externalLogger.debug(sectorTag, message);
                externalLogger = (Globals.instance.getInstance().getConfig().isLogEnabled() ? Loggers.enabled : Loggers.disabled);
                message = Intrinsics.stringPlus("response  hasRecord: ", response.getHasRecord());
                externalLogger.debug(sectorTag, message);

                if (response.getHasRecord()) {
                    hasRecordStatus = 1;
                    channelName = response.getChannelName();
                    kolName = response.getKolName();
                    // kolName fills the campaign position. Category, resource id and source name
                    // are empty strings.
                    socialMediaChannelInfo = new ChannelInfo(channelName, kolName, "", "", "");
                    socialMediaResult = socialMediaChannelInfo;

                    externalLogger = (((LogSwitch)null).isEnabled(Globals.instance) ? Loggers.enabled : Loggers.disabled);
                    sectorTag = "NaturalUserConfig";
                    message = "SocialMediaSource user channelName: " + channelName + ", kolName: " + kolName;

                    externalLogger.debug(sectorTag, message);

                } else {
                    // socialMediaResult keeps its previous value here.
                    hasRecordStatus = 0;
                    externalLogger = (((LogSwitch)null).isEnabled(Globals.instance) ? Loggers.enabled : Loggers.disabled);
                    sectorTag = "NaturalUserConfig";
                    message = " not SocialMediaSource user";
                    externalLogger.debug(sectorTag, message);
                }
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
     * Only when both names are empty or null is there no result, so a record with just a kol name
     * still wins in resolveChannel.
     */
    public final boolean hasNoChannelInfo() {
        return TextUtils.isEmpty((CharSequence) this.channelName) && TextUtils.isEmpty((CharSequence) this.kolName);
    }
}
