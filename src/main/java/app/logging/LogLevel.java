/*
 * Log severities from debug up to error, with LevelNone last.
 */
package app.logging;

public enum LogLevel  {
    LevelDebug, LevelInfo, LevelWarning, LevelError, LevelNone
}
