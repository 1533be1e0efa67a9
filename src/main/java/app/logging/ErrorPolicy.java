/*
 * Two error-handling choices, discard or recover, returned by Logger lookups.
 */
package app.logging;

public enum ErrorPolicy {
    OnErrorDiscard, OnErrorRecover
}
