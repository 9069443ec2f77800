/*
 * Routes each Flutter method-channel call by its method name to members of
 * TranslationChannelHandler and answers through the given MethodChannel.Result, using an error
 * code and message when arguments are missing or a step throws. The assistant start paths first
 * call ensureConnectedOrThrow. The plain ASR and translation start paths instead cancel or stop
 * any active assistant session, and they write the shared fields currentSessionContext,
 * currentSessionToken and continueWhenLocked; their stop methods and their start failures clear
 * the session fields again. Synthesis and playback run on the IO dispatcher inside this suspend
 * function, so those replies are sent only after the work returns. Exceptions not handled inside a
 * branch fall through to one outer catch that answers with TRANSLATION_ERROR.
 */
package net.ixbera.platform

import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.ixbera.platform.util.IxberaLogger

/**
 * Handles a translation/chat method call from Flutter and answers through [result].
 * Snake_case keys are looked up first or second depending on the method; the fallback key is only
 * used when the first one is absent.
 */
internal suspend fun TranslationChannelHandler.handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // The try wraps the whole dispatch. Branches with their own try or runCatching report specific
    // codes, and any other Exception lands in the outer catch.
    try {
        when (call.method) {
            "assistant_asr.start" -> {
                // A missing or non-map argument is rejected before any state changes. The run
                // block replies and returns from the whole function, so no second reply is sent.
                val params = call.arguments as? Map<*, *> ?: run {
                    result.error("INVALID_ARGUMENT", "params is required", null)
                    return
                }
                // The value must be a String. If the snake_case key holds a non-string, the as?
                // cast gives null and the call is rejected even when sourceLanguage is valid,
                // because the fallback key is read only when the first key's value is null.
                val sourceLanguage = (params["source_language"] ?: params["sourceLanguage"]) as? String
                    ?: run {
                        result.error("INVALID_ARGUMENT", "source_language is required", null)
                        return
                    }

                // The connection is checked before the assistant recognizer starts. A failure from
                // either step is reported as ASSISTANT_ASR_START_ERROR, and success is not sent.
                try {
                    ensureConnectedOrThrow()
                    startAssistantAsr(sourceLanguage)
                } catch (e: Throwable) {
                    result.error("ASSISTANT_ASR_START_ERROR", e.message, null)
                    return
                }
                result.success(null)
            }

            "assistant_asr.stop" -> {
                // Stopping has no argument checks and no local catch, so an exception thrown here
                // is answered by the outer catch with TRANSLATION_ERROR.
                stopAssistantAsr()
                result.success(null)
            }

            "assistant_asr.startVoiceCapture" -> {
                val params = call.arguments as? Map<*, *> ?: run {
                    result.error("INVALID_ARGUMENT", "params is required", null)
                    return
                }
                val sourceLanguage = (params["source_language"] ?: params["sourceLanguage"]) as? String
                    ?: run {
                        result.error("INVALID_ARGUMENT", "source_language is required", null)
                        return
                    }

                try {
                    ensureConnectedOrThrow()
                    startAssistantVoiceCapture(sourceLanguage)
                } catch (e: Throwable) {
                    result.error("ASSISTANT_VOICE_START_ERROR", e.message, null)
                    return
                }
                result.success(null)
            }

            "assistant_asr.stopVoiceCapture" -> {
                // The value returned by stopAssistantVoiceCaptureAndRecognize goes straight back
                // to Flutter as the result. Any Throwable becomes ASSISTANT_VOICE_STOP_ERROR.
                runCatching { stopAssistantVoiceCaptureAndRecognize() }
                    .onSuccess { result.success(it) }
                    .onFailure { result.error("ASSISTANT_VOICE_STOP_ERROR", it.message, null) }
            }

            "assistant_asr.cancelVoiceCapture" -> {
                // Cancel failures are only logged and the call still succeeds, so Flutter can
                // cancel without handling an error.
                try {
                    cancelAssistantVoiceCapture()
                } catch (e: Throwable) {
                    Log.w("TranslationChannel", "Assistant voice capture cancel failed: ${e.message}")
                }
                result.success(null)
            }

            "asr.start" -> {
                val params = call.arguments as? Map<*, *> ?: run {
                    result.error("INVALID_ARGUMENT", "params is required", null)
                    return
                }
                val sourceLanguage = (params["source_language"] ?: params["sourceLanguage"]) as? String
                    ?: run {
                        result.error("INVALID_ARGUMENT", "source_language is required", null)
                        return
                    }
                // A missing or non-boolean value falls back to false; for example, the string
                // "true" gives false.
                val enableSpeakerSeparation =
                    (params["enable_speaker_separation"] ?: params["enableSpeakerSeparation"]) as? Boolean
                        ?: false
                // The session context and token are stored before the start attempt. They hold the
                // new values while startAsr runs and are cleared again if it throws.
                currentSessionContext = (params["session_context"] ?: params["sessionContext"]) as? String
                currentSessionToken = (params["session_token"] ?: params["sessionToken"]) as? String
                continueWhenLocked = (params["continue_when_locked"] ?: params["continueWhenLocked"]) as? Boolean
                    ?: false
                // The keep-alive service is switched on or off according to the flag before the
                // recognizer starts. On failure, the catch below stops it again.
                if (continueWhenLocked) {
                    startKeepAliveService()
                } else {
                    stopKeepAliveService("start_without_keep_alive", false)
                }

                // An active assistant voice capture is cancelled and an active assistant
                // recognizer is stopped before the main recognizer starts, so the two sessions do
                // not run together.
                try {
                    if (assistantVoiceCaptureActive) cancelAssistantVoiceCapture()
                    if (assistantAsrActive) stopAssistantAsr()
                    translationManager.startAsr(
                        sourceLanguageCode = sourceLanguage,
                        enableSpeakerSeparation = enableSpeakerSeparation
                    )
                } catch (e: Throwable) {
                    // Rolls back the keep-alive service and the session fields set above.
                    // continueWhenLocked keeps the value written before the attempt.
                    stopKeepAliveService(reason = "asr_start_exception")
                    currentSessionContext = null
                    currentSessionToken = null
                    result.error("ASR_START_ERROR", e.message, null)
                    return
                }
                result.success(null)
            }

            "asr.stop" -> {
                // Stop order: the manager stops, the keep-alive service stops, Flutter gets a
                // session_closed event, and then the session fields are cleared. translation.stop
                // uses the same sequence.
                translationManager.stop()
                stopKeepAliveService(reason = "asr_stop")
                sendEvent("session_closed", emptyMap<String, Any>())
                currentSessionContext = null
                currentSessionToken = null
                result.success(null)
            }

            "translation.start" -> {
                val params = call.arguments as? Map<*, *> ?: run {
                    result.error("INVALID_ARGUMENT", "params is required", null)
                    return
                }
                val sourceLanguage = (params["source_language"] ?: params["sourceLanguage"]) as? String
                val targetLanguage = (params["target_language"] ?: params["targetLanguage"]) as? String
                if (sourceLanguage == null || targetLanguage == null) {
                    result.error("INVALID_ARGUMENT", "source_language and target_language are required", null)
                    return
                }
                // Only a Double is accepted as the speed. Any other type, including an integer
                // such as 1, gives the default 1.0f.
                val speechSpeed = when (val v = params["speech_speed"] ?: params["speechSpeed"]) {
                    is Double -> v.toFloat()
                    else -> 1.0f
                }
                val speakerId = (params["speaker_id"] ?: params["speakerId"]) as? String
                val speakerType = (params["speaker_type"] ?: params["speakerType"]) as? String
                // Unlike the other options, this one is read only from the camelCase key and
                // defaults to true, so streamed audio is on unless explicitly set to false.
                val enableStreamAudio = params["enableStreamAudio"] as? Boolean ?: true
                val enableSpeakerSeparation =
                    (params["enable_speaker_separation"] ?: params["enableSpeakerSeparation"]) as? Boolean
                        ?: false

                currentSessionContext = (params["session_context"] ?: params["sessionContext"]) as? String
                currentSessionToken = (params["session_token"] ?: params["sessionToken"]) as? String
                continueWhenLocked = (params["continue_when_locked"] ?: params["continueWhenLocked"]) as? Boolean
                    ?: false
                if (continueWhenLocked) {
                    startKeepAliveService()
                } else {
                    stopKeepAliveService("start_without_keep_alive", false)
                }

                try {
                    if (assistantVoiceCaptureActive) cancelAssistantVoiceCapture()
                    if (assistantAsrActive) stopAssistantAsr()
                    translationManager.start(
                        sourceLanguageCode = sourceLanguage,
                        targetLanguageCode = targetLanguage,
                        speechSpeed = speechSpeed,
                        speakerId = speakerId,
                        speakerType = speakerType,
                        enableStreamAudio = enableStreamAudio,
                        enableSpeakerSeparation = enableSpeakerSeparation
                    )
                } catch (e: Throwable) {
                    stopKeepAliveService(reason = "translation_start_exception")
                    currentSessionContext = null
                    currentSessionToken = null
                    result.error("TRANSLATION_START_ERROR", e.message, null)
                    return
                }
                result.success(null)
            }

            "translation.stop" -> {
                translationManager.stop()
                stopKeepAliveService(reason = "translation_stop")
                sendEvent("session_closed", emptyMap<String, Any>())
                currentSessionContext = null
                currentSessionToken = null
                result.success(null)
            }

            "translation.setSpeechSpeed" -> {
                val params = call.arguments as? Map<*, *>
                // A speed sent as an integer fails the as? Double cast and is rejected as missing.
                // No range check is applied here.
                val speed = (params?.get("speed") as? Double)?.toFloat() ?: run {
                    result.error("INVALID_ARGUMENT", "speed is required", null)
                    return
                }
                translationManager.updateSpeechSpeed(speed)
                result.success(null)
            }

            "translation.setSpeakerId" -> {
                val params = call.arguments as? Map<*, *>
                val speakerId = (params?.get("speakerId") ?: params?.get("speaker_id")) as? String
                val speakerType = (params?.get("speakerType") ?: params?.get("speaker_type")) as? String
                // Blank ids such as "  " are rejected the same way as missing ones, while
                // speakerType may stay null.
                if (speakerId == null || speakerId.isBlank()) {
                    result.error("INVALID_ARGUMENT", "speakerId/speaker_id is required", null)
                    return
                }
                translationManager.updateSpeaker(speakerId, speakerType)
                result.success(null)
            }

            "translation.setLanguages" -> {
                val params = call.arguments as? Map<*, *>
                val sourceLanguage = (params?.get("sourceLanguage") ?: params?.get("source_language")) as? String
                val targetLanguage = (params?.get("targetLanguage") ?: params?.get("target_language")) as? String
                // isNullOrBlank also smart-casts both values to non-null String for the call
                // below.
                if (sourceLanguage.isNullOrBlank() || targetLanguage.isNullOrBlank()) {
                    result.error(
                        "INVALID_ARGUMENT",
                        "sourceLanguage/source_language and targetLanguage/target_language are required",
                        null
                    )
                    return
                }
                translationManager.updateLanguages(sourceLanguage, targetLanguage)
                result.success(null)
            }

            "translation.translateText" -> {
                val params = call.arguments as? Map<*, *>
                val text = params?.get("text") as? String
                // Missing languages default to "auto" for the source and "zh-CN" for the target.
                val sourceLanguage = (params?.get("sourceLang") ?: params?.get("source_language")) as? String
                    ?: "auto"
                val targetLanguage = (params?.get("targetLang") ?: params?.get("target_language")) as? String
                    ?: "zh-CN"
                if (text.isNullOrBlank()) {
                    result.error("INVALID_ARGUMENT", "text is required", null)
                    return
                }
                // The translation result is passed back as returned, with no check on its content.
                result.success(translateTextViaStarBurst(text, sourceLanguage, targetLanguage))
            }

            "translation.requestByText" -> {
                val params = call.arguments as? Map<*, *>
                val text = params?.get("text") as? String
                val enableAutoReply = params?.get("enableAutoReply") as? Boolean ?: false
                if (text.isNullOrBlank()) {
                    result.error("INVALID_ARGUMENT", "text is required", null)
                    return
                }
                // enableAutoReply defaults to false when it is absent or not a boolean.
                result.success(requestByTextViaStarBurst(text, enableAutoReply))
            }

            "translation.getSpeakerList" -> {
                result.success(loadSpeakerList())
            }

            "translation.synthesizeTts" -> {
                val params = call.arguments as? Map<*, *>
                val text = params?.get("text") as? String
                val language = (params?.get("language") as? String) ?: "zh-CN"
                val speakerId = (params?.get("speakerId") ?: params?.get("speaker_id")) as? String
                val format = (params?.get("format") as? String)?.lowercase() ?: "pcm"
                if (text.isNullOrBlank()) {
                    result.error("INVALID_ARGUMENT", "text is required", null)
                    return
                }

                // Synthesis runs on the IO dispatcher, and this coroutine suspends until it
                // returns.
                val ttsResult = withContext(Dispatchers.IO) {
                    synthesizeTts(
                        text = text,
                        language = language,
                        speakerId = speakerId,
                        format = format
                    )
                }
                // An empty audio buffer is reported as TTS_EMPTY_AUDIO instead of being sent back
                // as a success.
                if (ttsResult.audioData.isEmpty()) {
                    result.error("TTS_EMPTY_AUDIO", "empty tts audio", null)
                    return
                }
                result.success(
                    mapOf(
                        "audioData" to ttsResult.audioData,
                        "sampleRate" to ttsResult.sampleRate,
                        "format" to ttsResult.format
                    )
                )
            }

            "translation.setAllowBackgroundBleConnection" -> {
                // If no policy setter is installed, the flag is dropped but the call still
                // succeeds.
                val allow = call.argument<Boolean>("allow") ?: false
                backgroundBlePolicySetter?.invoke(allow)
                result.success(null)
            }

            "translation.playTtsAndWait" -> {
                val params = call.arguments as? Map<*, *>
                val text = params?.get("text") as? String
                val language = (params?.get("language") as? String) ?: "zh-CN"
                // The repeat count is clamped to 1..5, so 0 becomes 1 and 10 becomes 5. A non-Int
                // value counts as 1.
                val repeatCount = ((params?.get("repeatCount") as? Int) ?: 1).coerceIn(1, 5)
                // The speed is clamped to 0.7..2.0, so 3.0 plays at 2.0 and 0.5 at 0.7. A
                // non-Double value plays at 1.0.
                val speedRatio = ((params?.get("speed") as? Double)?.toFloat() ?: 1.0f).coerceIn(0.7f, 2.0f)
                val speakerId = (params?.get("speakerId") ?: params?.get("speaker_id")) as? String
                if (text.isNullOrBlank()) {
                    result.error("INVALID_ARGUMENT", "text is required", null)
                    return
                }

                // Any current playback is stopped first. The reply is only sent after
                // playRepeatedTts returns, so the Flutter call completes when playback has
                // finished.
                stopCurrentTtsPlayback()
                withContext(Dispatchers.IO) {
                    playRepeatedTts(
                        repeatCount = repeatCount,
                        text = text,
                        targetLanguage = language,
                        speakerId = speakerId,
                        speed = speedRatio
                    )
                }
                result.success(null)
            }

            "translation.playSynthesizedTtsAudioAndWait" -> {
                val params = call.arguments as? Map<*, *>
                // The unchecked cast only retypes the map for extractAudioPayload. A non-map
                // argument is already null from the as? cast above.
                val audioData = extractAudioPayload(params as Map<String, Any?>?)
                // Number accepts either an Int or a Long from the codec, and either is converted
                // with toInt. A missing or non-numeric rate gives 16_000.
                val sampleRate = ((params?.get("sampleRate") ?: params?.get("sample_rate")) as? Number)?.toInt()
                    ?: 16_000
                val format = (params?.get("format") as? String)?.lowercase() ?: "pcm"
                val speedRatio = ((params?.get("speed") as? Number)?.toFloat() ?: 1.0f).coerceIn(0.7f, 2.0f)

                if (audioData == null || audioData.isEmpty()) {
                    result.error("INVALID_ARGUMENT", "audioData is required", null)
                    return
                }
                // Zero or negative rates are rejected with the value in the message, for example
                // "invalid sampleRate: 0".
                if (sampleRate <= 0) {
                    result.error("INVALID_ARGUMENT", "invalid sampleRate: $sampleRate", null)
                    return
                }

                // Playback in progress is stopped before the new buffer plays, and the reply waits
                // until playAudioData returns.
                stopCurrentTtsPlayback()
                IxberaLogger.d(
                    "TranslationChannelHandler",
                    "播放合成TTS: format=$format, sampleRate=$sampleRate, bytes=${audioData.size}"
                )
                withContext(Dispatchers.IO) {
                    playAudioData(
                        format = format,
                        audioData = audioData,
                        speed = speedRatio,
                        sampleRate = sampleRate
                    )
                }
                result.success(null)
            }

            "translation.stopAudioPlayback" -> {
                stopCurrentTtsPlayback()
                result.success(null)
            }

            "translation.isAuthenticated" -> {
                // Returns the bridge's authentication flag without trying to connect.
                result.success(starBurstSdkBridge.isAuthenticated())
            }

            "translation.initializeSdk" -> {
                result.success(initializeSdkIfPossible())
            }

            "translation.retryAuthentication" -> {
                // Only the success flag of the pair is returned and the error text is discarded,
                // unlike translation.ensureConnected below.
                val ok = ensureConnectedWithResult().first
                result.success(ok)
            }

            "translation.ensureConnected" -> {
                // A failed connection without an error message is reported with the fallback text
                // "ensureConnected failed".
                val (ok, err) = ensureConnectedWithResult()
                if (ok) {
                    result.success(null)
                } else {
                    result.error("AUTH_ERROR", err ?: "ensureConnected failed", null)
                }
            }

            "translation.abortAuthenticationWait" -> {
                // The reason defaults to "flutter_auth_timeout" when not supplied.
                val reason = call.argument<String>("reason") ?: "flutter_auth_timeout"
                starBurstSdkBridge.abortPendingAuthentication(reason)
                result.success(null)
            }

            "chat.setPersona", "chat.setLanguage" -> {
                // These chat methods are recognized but always answered with
                // UNSUPPORTED_OPERATION. This code differs from UNSUPPORTED_METHOD, which is used
                // for unknown names.
                result.error("UNSUPPORTED_OPERATION", "${call.method} is not enabled in ixbera_platform yet", null)
            }

            "chat.start" -> {
                result.error(
                    "UNSUPPORTED_OPERATION",
                    "chat.start is not enabled in ixbera_platform yet; use translation.requestByText",
                    null
                )
            }

            "chat.stop" -> {
                result.error("UNSUPPORTED_OPERATION", "chat.stop is not enabled in ixbera_platform yet", null)
            }

            "translation.recognizeImage" -> {
                val params = call.arguments as? Map<*, *>
                // A fixed default prompt is used when no prompt string is supplied.
                val prompt = params?.get("prompt") as? String
                    ?: "请识别这张图片中的主要内容，提取可见文字和适合英语学习的关键词。"
                // Only a ByteArray is accepted, which is what the standard codec delivers for a
                // Uint8List.
                val imageBytes = (params?.get("imageBytes") ?: params?.get("image_bytes")) as? ByteArray
                if (imageBytes == null || imageBytes.isEmpty()) {
                    result.error("INVALID_ARGUMENT", "imageBytes is required", null)
                    return
                }
                runCatching { recognizeImageViaStarBurst(prompt, imageBytes) }
                    .onSuccess { result.success(it) }
                    .onFailure { e ->
                        val message = e.message ?: "recognizeImage failed"
                        // imageRecognitionErrorCode derives the error code from the thrown value,
                        // and the failure is logged with its stack trace before the reply.
                        val code = imageRecognitionErrorCode(e)
                        Log.w("TranslationChannelHandler", "recognizeImage failed, code=$code, message=$message", e)
                        result.error(code, message, null)
                    }
            }

            else -> result.error("UNSUPPORTED_METHOD", "Unsupported translation/chat method: ${call.method}", null)
        }
    } catch (e: Exception) {
        // Caught exceptions are logged and answered with TRANSLATION_ERROR and the exception
        // message, which may be null.
        IxberaLogger.e("TranslationChannelHandler", "Error: ${e.message}", e)
        result.error("TRANSLATION_ERROR", e.message, null)
    }
}
