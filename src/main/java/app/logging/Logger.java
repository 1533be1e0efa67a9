/*
 * Logs a tagged message per sector and request, and looks up error policies by key.
 */
package app.logging;

public interface Logger {
    void log(LogLevel level, String sector, int requestId, String tag, String message);
    ErrorPolicy getDiscardPolicy(String key);
    ErrorPolicy getRecoverPolicy(String key);
}
