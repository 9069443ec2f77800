/*
 * Waits 100 ms, then processes the finished dialog with the given id.
 */
package net.ixbera.platform.translation

import kotlinx.coroutines.delay

internal suspend fun VoiceChatManager.finishDialogAfterDelay(diaId: Int) {
    delay(100)
    processFinishedDialog(diaId)
}
