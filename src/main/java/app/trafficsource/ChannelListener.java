package app.trafficsource;

/**
 * Gets the resolved install channel (or null) once.
 */
public interface ChannelListener {
    void onSdkEvent(ChannelInfo info);

    /** NaturalUserConfig's name for the same callback. */
    default void onComplete(ChannelInfo info) {
        onSdkEvent(info);
    }
}
