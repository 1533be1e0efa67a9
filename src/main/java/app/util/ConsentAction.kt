/*
 * Lists nine named consent actions as plain enum constants carrying no data.
 */
package app.util

enum class ConsentAction {
    NORMAL,
    CHECKANDOPEN,
    DRY,
    IMPORT,
    ENABLE_PURPOSES,
    DISABLE_PURPOSES,
    ENABLE_VENDORS,
    DISABLE_VENDORS,
    ACCEPT_REJECT;
}
