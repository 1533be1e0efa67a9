/*
 * Lifecycle of a channel aggregator: init with the application, attach an activity, register
 * completion listeners, then unregister listeners on teardown.
 */
package app.trafficsource;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public interface TrafficSourceInitializer {
    public void init(Application application);
    public void attachActivity(Activity activity);
    public void unregisterListeners(Context context);
    public void addListener(ChannelListener channelListener);
}
