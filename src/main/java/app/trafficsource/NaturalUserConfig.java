/*
 * Combines four traffic sources (Adjust, Facebook, Google Ads and social media) into one
 * ChannelInfo and hands it to listeners once all four have reported. init starts each source with
 * a callback that runs notifyIfAllReady, which holds this object's lock. When every source is
 * done, that check resolves the channel, sets status to 3, launches a ChannelCompleteTask on the
 * main dispatcher and drains pendingListeners. A listener added before that waits in the set, and
 * a later one is answered at once. resolveChannel lets later sources override earlier ones, so
 * social media outranks Google Ads, which outranks Facebook, which outranks Adjust.
 */
package app.trafficsource;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import logger.AppLogger;
import logger.LogSwitch;
import logger.Loggers;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlin.Unit;
import kotlin.io.CloseableKt;

import java.util.LinkedHashSet;

import app.ApplicationHolder;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

public final class NaturalUserConfig implements TrafficSourceInitializer {
    public AdjustSource adjustSource;
    public FacebookSource facebookSource;
    public GoogleAdsSource googleAdsSource;
    public SocialMediaSource socialMediaSource;

    /**
     * Insertion-ordered, so waiting listeners are completed in the order they were added, and an
     * equal listener added twice is kept once.
     */
    public LinkedHashSet<ChannelListener> pendingListeners;
    /**
     * Starts at 1 and becomes STATUS_READY_FLAG (3) only in notifyIfAllReady, so isReady means the
     * channel was resolved.
     */
    public int status;
    private final int STATUS_READY_FLAG = 3;

    public NaturalUserConfig() {
        this.adjustSource = new AdjustSource();
        this.facebookSource = new FacebookSource();
        this.googleAdsSource = new GoogleAdsSource();
        this.socialMediaSource = new SocialMediaSource();
        this.pendingListeners = new LinkedHashSet<>();
        this.status = 1;
    }

    public final boolean isReady() {
        return this.status == this.STATUS_READY_FLAG;
    }

    public static final void notifyIfAllReady(NaturalUserConfig config) {
        synchronized (config) {

            // Once ready, later source callbacks do nothing here, so the completion work runs only
            // once.
            if (!config.isReady()) {
                //这里是上锁的
                AppLogger logger = (Globals.instance.getInstance().getConfig().isLogEnabled() ? Loggers.enabled : Loggers.disabled);
                logger.debug(
                        "NaturalUserConfig",
                        "isChannelDataPrepared default adjustSource = " + config.adjustSource.isReady()
                );
                logger = (Globals.instance.getInstance().getConfig().isLogEnabled() ? Loggers.enabled : Loggers.disabled);
                logger.debug(
                        "NaturalUserConfig",
                        "isChannelDataPrepared default facebookSource = " + config.facebookSource.finished
                );

                logger = (Globals.instance.getInstance().getConfig().isLogEnabled() ? Loggers.enabled : Loggers.disabled);
                logger.debug(
                        "NaturalUserConfig",
                        "isChannelDataPrepared default googleAdsSource = " + config.googleAdsSource.finished
                );

                logger = (Globals.instance.getInstance().getConfig().isLogEnabled() ? Loggers.enabled : Loggers.disabled);
                logger.debug(
                        "NaturalUserConfig",
                        "isChannelDataPrepared default socialMediaSource = " + config.socialMediaSource.isRecordReady()
                );

                // All four must be done: Adjust ready, Facebook and Google finished, and social
                // media holding any record status other than -1, whether its request succeeded or
                // failed.
                boolean readyResult = (config.adjustSource.isReady() && config.facebookSource.finished &&
                        config.googleAdsSource.finished && config.socialMediaSource.isRecordReady());
                if (readyResult) {
                    ChannelInfo channelForResolving = config.resolveChannel();
                    logger = (Globals.instance.getInstance().getConfig().isLogEnabled() ? Loggers.enabled : Loggers.disabled);
                    logger.debug("NaturalUserConfig", "onComplete = " + channelForResolving);
                    // status is set before listeners run, so a listener that calls addListener
                    // from onComplete is answered directly by the reentrant lock and is not added
                    // to the set being iterated.
                    config.status = config.STATUS_READY_FLAG;
                    // A new main-dispatcher scope is made per completion; the task runs on the
                    // main thread, while pending listeners are called right here on the caller's
                    // thread and under the lock.
                    CoroutineScope scopeCallback = CoroutineScopeKt.CoroutineScope(Dispatchers.getMain());

                    BuildersKt.launch(
                        scopeCallback,
                        EmptyCoroutineContext.INSTANCE,
                        CoroutineStart.DEFAULT,
                        new ChannelCompleteTask(channelForResolving, null));
                    for (ChannelListener listener : config.pendingListeners) {
                        listener.onComplete(channelForResolving);
                    }
                    // Cleared afterwards so no queued listener is completed twice.
                    config.pendingListeners.clear();
                }

            }
        }
    }

    @Override
    public void attachActivity(Activity activity) {
        this.facebookSource.attachActivity(activity);
    }

    /**
     * Starts from Adjust's result, which may be null, and each later source that has a result
     * overwrites it. For example, with Adjust and Google results and no social-media names,
     * Google's googleBean is returned. Because channel already holds Adjust's result, the first
     * branch only adds a log line.
     */
    public final ChannelInfo resolveChannel() {
        ChannelInfo channel = adjustSource.result;
        AppLogger logger;
        if (!adjustSource.hasNoResult()) {
            logger = (LogSwitch.isEnabled(Globals.instance) ? Loggers.enabled : Loggers.disabled);
            logger.debug("NaturalUserConfig", "analysisChannel = adjustSource");
            channel = adjustSource.result;
        }
        if (!facebookSource.hasNoResult()) {
            logger = (LogSwitch.isEnabled(Globals.instance) ? Loggers.enabled : Loggers.disabled);
            logger.debug("NaturalUserConfig", "analysisChannel = facebookSource");
            channel = facebookSource.result;
        }
        if (!googleAdsSource.hasNoResult()) {
            logger = (LogSwitch.isEnabled(Globals.instance) ? Loggers.enabled : Loggers.disabled);
            logger.debug("NaturalUserConfig", "analysisChannel = googleAdsSource");
            channel = googleAdsSource.googleBean;
        }
        // Social media counts as having a result when channelName or kolName is non-empty, not
        // when socialMediaResult is set.
        if (!socialMediaSource.hasNoChannelInfo()) {
            logger = (LogSwitch.isEnabled(Globals.instance) ? Loggers.enabled : Loggers.disabled);
            logger.debug("NaturalUserConfig", "analysisChannel = socialMediaSource");
            channel = socialMediaSource.socialMediaResult;
        }
        return channel;
    }

    @Override
    public void unregisterListeners(Context context) {
        GoogleAdsSource googleAds = this.googleAdsSource;
        AppLogger logger = (LogSwitch.isEnabled(Globals.instance) ? Loggers.enabled : Loggers.disabled);
        logger.debug("GoogleAdsSource", "Deep link unregisterOnSharedPreferenceChangeListener");
        SharedPreferences prefs = googleAds.prefs;
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(googleAds.prefsListener);
        }

    }

    @Override
    public synchronized void addListener(ChannelListener channelListener) {
        if (this.isReady()) {
            channelListener.onComplete(this.resolveChannel());
        } else {
            this.pendingListeners.add(channelListener);
        }

    }

    @Override
    public void init(final Application context) {
        // The holder is closed by closeFinally when init returns or throws.
        ApplicationHolder holder = new ApplicationHolder(context);
        Throwable failure = null;

        try {
            // Each of the four callbacks only logs its source's value and reruns the all-ready
            // check, so sources can finish in any order.
            class AdjustReadyCallback extends Lambda implements Function1 {
                @Override
                public Object invoke(Object o) {
                    ChannelInfo adjustReady = (ChannelInfo) o;
                    AppLogger logger = (LogSwitch.isEnabled(Globals.instance) ? Loggers.enabled :
                            Loggers.disabled);
                    logger.debug("NaturalUserConfig", "adjustReady = " + adjustReady);

                    notifyIfAllReady(NaturalUserConfig.this);
                    return Unit.INSTANCE;
                }
                AdjustReadyCallback() {
                    super(1);
                }
            }

            //adjust 来源
            adjustSource.init(new AdjustReadyCallback(), context);

            class FacebookReadyCallback extends Lambda implements Function1 {
                @Override
                public Object invoke(Object o) {
                    ChannelInfo facebookReady = (ChannelInfo) o;
                    AppLogger logger = (LogSwitch.isEnabled(Globals.instance) ? Loggers.enabled :
                            Loggers.disabled);
                    logger.debug("NaturalUserConfig", "facebookReady = " + facebookReady);

                    notifyIfAllReady(NaturalUserConfig.this);
                    return Unit.INSTANCE;
                }
                FacebookReadyCallback() {
                    super(1);
                }
            }

            //fbAds 来源
            facebookSource.init(new FacebookReadyCallback(), context);

            // Google can call back synchronously during its own init, when it is disabled or a
            // link is cached, which only runs the check early.
            class GoogleReadyCallback extends Lambda implements Function1 {
                @Override
                public Object invoke(Object o) {
                    ChannelInfo googleReady = (ChannelInfo) o;
                    AppLogger logger = (LogSwitch.isEnabled(Globals.instance) ? Loggers.enabled :
                            Loggers.disabled);
                    logger.debug("NaturalUserConfig", "googleReady = " + googleReady);

                    notifyIfAllReady(NaturalUserConfig.this);
                    return Unit.INSTANCE;
                }
                GoogleReadyCallback() {
                    super(1);
                }
            }

            //gads 来源
            this.googleAdsSource.init(new GoogleReadyCallback(), context);

            // Social media reports after a network request, so it is often the last to make the
            // check pass.
            class SocialMediaReadyCallback extends Lambda implements Function1 {
                @Override
                public Object invoke(Object o) {
                    ChannelInfo socialMediaSourceReady = (ChannelInfo) o;
                    AppLogger logger = (LogSwitch.isEnabled(Globals.instance) ? Loggers.enabled :
                            Loggers.disabled);
                    logger.debug("NaturalUserConfig", "socialMediaSourceReady = " + socialMediaSourceReady);

                    notifyIfAllReady(NaturalUserConfig.this);
                    return Unit.INSTANCE;
                }

                SocialMediaReadyCallback() {
                    super(1);
                }
            }

            //socialMedia 来源
            this.socialMediaSource.init(new SocialMediaReadyCallback(), context);
        } catch (Throwable e) {
            // Recorded so closeFinally can attach any close error to this failure, which is then
            // rethrown unchanged.
            failure = e;
            throw e;
        } finally {
            CloseableKt.closeFinally(holder, failure);
        }

    }
}
