package app.trafficsource;

import android.app.Application;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Turns Adjust's attribution of this install into a ChannelInfo, or null when Adjust has none.
 * The callback fires once.
 */
public final class AdjustSource extends AbstractTrafficSource {
    public ChannelInfo result;
    private boolean ready;

    public final void init(Function1<? super ChannelInfo, Unit> block, Application application) {
        AdjustAttribution attribution = Adjust.getAttribution();
        if (attribution != null) {
            result = new ChannelInfo(attribution.network, attribution.campaign, attribution.adgroup,
                    attribution.creative, getSourceName());
        }
        ready = true;
        block.invoke(result);
    }

    public final boolean isReady() {
        return ready;
    }

    public final boolean hasNoResult() {
        return result == null;
    }

    @Override
    public String getSourceName() {
        return "AdjustSource";
    }
}
