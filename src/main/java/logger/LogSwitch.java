package logger;

import app.trafficsource.Globals;

/**
 * Whether the SDK config turns logging on.
 */
public final class LogSwitch {
    private LogSwitch() {
    }

    public static boolean isEnabled(Globals globals) {
        return globals.getInstance().getConfig().isLogEnabled();
    }
}
