package app.trafficsource;

/**
 * The settings of the traffic-source SDK. A source is on unless the config turns it off.
 */
public final class SdkConfig {
    private final boolean debug;
    private final boolean logEnabled;
    private final boolean googleAdsSourceEnabled;

    private SdkConfig(Builder builder) {
        debug = builder.debug;
        logEnabled = builder.logEnabled;
        googleAdsSourceEnabled = builder.googleAdsSourceEnabled;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public boolean isGoogleAdsSourceEnabled() {
        return googleAdsSourceEnabled;
    }

    public static final class Builder {
        private boolean debug;
        private boolean logEnabled;
        private boolean googleAdsSourceEnabled = true;

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public SdkConfig build() {
            return new SdkConfig(this);
        }
    }
}
