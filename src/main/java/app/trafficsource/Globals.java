package app.trafficsource;

import android.app.Activity;
import android.app.Application;

/**
 * The singleton that holds the SDK config and the traffic-source initializer. Kotlin reaches it
 * with Globals.get(), Java with Globals.instance.getInstance().
 */
public final class Globals {
    public static final Globals instance = new Globals();

    private SdkConfig config;
    private String baseUrl;
    private NaturalUserConfig initializer;

    public static Globals get() {
        return instance;
    }

    public Globals getInstance() {
        return this;
    }

    public SdkConfig getConfig() {
        return config;
    }

    /** The base URL of the service the attribution requests go to. */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** The config is kept first, since the sources log through it while they start. */
    public void init(Application application, SdkConfig config, String baseUrl, boolean flag) {
        this.config = config;
        this.baseUrl = baseUrl;
        initializer = new NaturalUserConfig();
        initializer.init(application);
    }

    public void attach(Activity activity) {
        initializer.attachActivity(activity);
    }

    public void addListener(ChannelListener listener) {
        initializer.addListener(listener);
    }

    public void removeListener(ChannelListener listener) {
        synchronized (initializer) {
            initializer.pendingListeners.remove(listener);
        }
    }
}
