package logger;

/**
 * A logger of the traffic-source SDK.
 */
public interface AppLogger {
    void debug(String tag, String msg);

    void error(String tag, String msg);
}
