/*
 * Runs a file speech-recognition task through the manager and suspends until it produces text or
 * fails. A status listener is registered first, then the task is created; the creation callback
 * records the task id, emits a "recognizing" event and adds the id for querying. Listener events
 * for any other id are dropped, and success, failure and creation errors each resume the coroutine
 * only while finished is unset. Success, failure and cancellation all stop querying the recorded
 * id.
 */
package net.ixbera.platform

import com.pellanex.sdk.api.IFileProcessingManager
import com.pellanex.sdk.api.IFileTaskCreatedCallback
import com.pellanex.sdk.api.ITaskProcessStatusListener
import com.pellanex.sdk.core.model.FileTaskResult
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import net.ixbera.platform.translation.TranslationLanguageStore

internal suspend fun recognizeVoiceFileWithManager(
    handler: TranslationChannelHandler,
    fileManager: IFileProcessingManager,
    wavFile: File,
    language: TranslationLanguageStore.LanguageOption,
    format: String,
    codec: String,
    sessionId: Int,
): String {
    // Stays null until onTaskCreated runs, so listener events arriving before then never match and
    // are ignored.
    var createdTaskId: String? = null
    // Shared by the listener and the creation callback so the continuation is resumed at most
    // once.
    var finished = false

    // No-op when no task id has been recorded yet; runCatching keeps a throwing cancel from
    // escaping the callbacks.
    fun finishTask(taskId: String?) {
        taskId ?: return
        runCatching { fileManager.cancelQueryTaskId(taskId) }
    }

    return suspendCancellableCoroutine { continuation ->
        fileManager.setTaskProcessStatusListener(object : ITaskProcessStatusListener {
            override fun onProcessing(taskId: String, progressCode: Int) {
                // Progress events only emit state and never resume the coroutine.
                if (taskId != createdTaskId) return
                handler.sendAssistantAsrEvent(
                    "assistant_voice_state",
                    mapOf(
                        "state" to "recognizing",
                        "sessionId" to sessionId,
                        "taskId" to taskId,
                        "progressCode" to progressCode,
                    ),
                )
            }

            override fun onSuccess(taskId: String, result: FileTaskResult) {
                if (taskId != createdTaskId || finished) return
                finished = true
                finishTask(createdTaskId)
                // A null result becomes "", and surrounding whitespace is removed, e.g. " hello "
                // resumes with "hello".
                continuation.resume(result.text?.trim().orEmpty())
            }

            override fun onFailure(taskId: String, message: String) {
                if (taskId != createdTaskId || finished) return
                finished = true
                finishTask(createdTaskId)
                continuation.resumeWithException(IllegalStateException("文件 ASR 失败：$message"))
            }
        })
        fileManager.createFileAsrTask(
            wavFile,
            language.starburstType,
            false,
            false,
            16000,
            format,
            codec,
            object : IFileTaskCreatedCallback {
                override fun onTaskCreated(taskId: String) {
                    // The id is stored before the cancellation check so the listener can still
                    // match it.
                    createdTaskId = taskId
                    // If already cancelled, no event is sent and the id is not added for querying.
                    if (continuation.isCancelled) return
                    handler.sendAssistantAsrEvent(
                        "assistant_voice_state",
                        mapOf(
                            "state" to "recognizing",
                            "sessionId" to sessionId,
                            "taskId" to taskId,
                        ),
                    )
                    fileManager.addQueryTaskId(taskId)
                }

                override fun onError(code: Int, message: String) {
                    if (finished) return
                    finished = true
                    continuation.resumeWithException(
                        IllegalStateException("文件 ASR 任务创建失败($code)：$message"),
                    )
                }
            },
        )

        // Uses whatever id is known when cancellation happens; if creation has not reported an id
        // yet, nothing is cancelled.
        continuation.invokeOnCancellation {
            finishTask(createdTaskId)
        }
    }
}
