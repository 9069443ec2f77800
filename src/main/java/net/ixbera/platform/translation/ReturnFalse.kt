/*
 * A suspending helper that always returns false and ignores the manager.
 */
package net.ixbera.platform.translation

suspend fun TranslationManager.returnFalse(): Boolean {
    return false
}
