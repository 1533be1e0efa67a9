package logger;

import android.util.Log;

/**
 * The two loggers: enabled logs through android.util.Log, disabled logs nothing.
 */
public final class Loggers {
    public static final AppLogger enabled = new AppLogger() {
        @Override
        public void debug(String tag, String msg) {
            Log.d(tag, msg);
        }

        @Override
        public void error(String tag, String msg) {
            Log.e(tag, msg);
        }
    };

    public static final AppLogger disabled = new AppLogger() {
        @Override
        public void debug(String tag, String msg) {
        }

        @Override
        public void error(String tag, String msg) {
        }
    };

    private Loggers() {
    }
}
