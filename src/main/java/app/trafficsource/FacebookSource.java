package app.trafficsource;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Turns the link of the first attached activity into a ChannelInfo, kept only when its
 * channel_id is "facebook". The callback fires once, when that activity is attached.
 */
public final class FacebookSource extends AbstractTrafficSource {
    public Function1<? super ChannelInfo, Unit> callback;
    public ChannelInfo result;
    public boolean finished;

    public final void init(Function1<? super ChannelInfo, Unit> block, Application application) {
        this.callback = block;
    }

    public final void attachActivity(Activity activity) {
        if (finished) {
            return;
        }
        Uri link = activity.getIntent() == null ? null : activity.getIntent().getData();
        try {
            if (link != null) {
                ChannelInfo info = parseTargetUri(link);
                if ("facebook".equals(info.getChannel())) {
                    result = info;
                }
            }
        } catch (Exception ignored) {
            // an opaque link carries no channel
        } finally {
            finished = true;
            if (callback != null) {
                callback.invoke(result);
            }
        }
    }

    public final boolean hasNoResult() {
        return result == null;
    }

    @Override
    public String getSourceName() {
        return "FacebookSource";
    }
}
