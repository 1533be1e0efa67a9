package app.trafficsource;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import logger.LogSwitch;
import logger.Loggers;

/**
 * The coroutine NaturalUserConfig launches once the channel is resolved: it reports the resolved
 * channel on the callback scope's thread.
 */
public final class ChannelCompleteTask implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    private final ChannelInfo channel;

    public ChannelCompleteTask(ChannelInfo channel, Continuation<?> completion) {
        this.channel = channel;
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        (LogSwitch.isEnabled(Globals.instance) ? Loggers.enabled : Loggers.disabled)
                .debug("NaturalUserConfig", "channel complete = " + channel);
        return Unit.INSTANCE;
    }
}
