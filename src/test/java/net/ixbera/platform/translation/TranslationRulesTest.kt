/*
 * Checks the pure rules by exact strings. validatePair gives null for an accepted pair and
 * otherwise the message, and the error tables map cloud, SDK and BLE errors to codes and texts.
 * The TTS test builds a TranslationManager from real parts on the Robolectric application. It
 * drives SpeechCallback by hand with Gson-parsed AsrRes objects and pumps the main looper until
 * both sentences' audio arrives.
 */
package net.ixbera.platform.translation

import android.os.Looper
import com.google.gson.Gson
import com.pellanex.sdk.core.asr.AsrRes
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import net.ixbera.platform.audio.AudioQueueManager
import net.ixbera.platform.audio.BleAudioRecorder
import net.ixbera.platform.ble.BleClient
import net.ixbera.platform.error.TranslationErrorConfig
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the cloud jobs rest on: language pairs, error codes, TTS pieces kept apart by definite index. */
@RunWith(RobolectricTestRunner::class)
class TranslationRulesTest {

    @Test
    fun languagePairs() {
        val unsupported = "当前选定的语言暂不支持，请更换语言后重试"
        val same = "源语言和目标语言不能相同"
        val onlyZhOrEn = "暂仅支持中文或英文与其他语种互译"
        val cases = listOf(
            "zh-CN" to "en-US", "ja-JP" to "en-US", "zh-CN" to "ko-KR", "auto" to "zh-CN", "auto" to "auto",
            "ja-JP" to "ko-KR", "en-US" to "en-US", "ru" to "ru-RU", "xx" to "en-US"
        ).map { (source, target) -> TranslationLanguageStore.validatePair(source, target) }
        // Accepted pairs have Chinese or English on one side, or auto as source, even auto to
        // auto. Japanese to Korean is refused for lacking Chinese or English. ru and ru-RU count
        // as the same language, and xx is unsupported.
        assertEquals(listOf(null, null, null, null, null, onlyZhOrEn, same, same, unsupported), cases)
    }

    @Test
    fun errorCodes() {
        // Cloud codes are passed on behind a "9"; the user reads the raw code.
        assertEquals("930004", TranslationErrorConfig.mapStarburstErrorCode(30004))
        val cloud = TranslationErrorConfig.createStarburstErrorInfo(30004, null)
        // With null as the second argument, only code carries the 9 prefix; message and
        // userMessage show the raw 30004.
        assertEquals(listOf("930004", "StarBurst 错误: 30004", "服务出现异常，请稍后重试（错误码: 30004）"), listOf(cloud.code, cloud.message, cloud.userMessage))
        assertEquals(false, TranslationErrorConfig.getErrorInfo("2004")!!.retryable)
        // 2004 has an entry that is not retryable; 1009 has none, so the result is null.
        assertNull(TranslationErrorConfig.getErrorInfo("1009"))
        // BLE types without their own entry fall back to 1003, keeping the type in the message.
        val notFound = TranslationErrorConfig.fromBleErrorType(BleClient.ErrorType.DEVICE_NOT_FOUND)
        assertEquals("1003" to "未知 BLE 错误: DEVICE_NOT_FOUND", notFound.code to notFound.message)
        assertEquals("蓝牙设备连接失败，请重试", TranslationErrorConfig.fromBleErrorType(BleClient.ErrorType.CONNECTION_FAILED).userMessage)

        // messageFor takes a cloud code, an SDK code such as -103, or a BLE error type. An unknown
        // number gives null.
        assertEquals("额度不足，请联系管理员", ErrorMessageMapper.messageFor(4001))
        assertEquals("StarBurst SDK 初始化失败", ErrorMessageMapper.messageFor(-103))
        assertNull(ErrorMessageMapper.messageFor(12345))
        assertEquals("BLE 扫描失败，请检查蓝牙状态", ErrorMessageMapper.messageFor(BleClient.ErrorType.SCAN_FAILED))
    }

    @Test
    fun ttsPiecesFollowTheirDefiniteIndex() {
        val app = RuntimeEnvironment.getApplication()
        val manager = TranslationManager(app, StarBurstSdkBridge(app), AudioQueueManager(), BleAudioRecorder(BleClient(app)))
        val finals = CopyOnWriteArrayList<TranslationManager.TranslationResult>()
        val audio = CopyOnWriteArrayList<Pair<String, ByteArray>>()
        manager.listener = object : TranslationManager.Listener {
            override fun onSessionStarted() = Unit
            override fun onSessionStartFailed(errorCode: String, errorMessage: String) = Unit
            override fun onSessionClosed() = Unit
            override fun onRecognizing(originalText: String, translatedText: String) = Unit
            override fun onFinalResult(result: TranslationManager.TranslationResult) { finals.add(result) }
            override fun onError(errorCode: String, errorMessage: String) = Unit
            override fun onAudioDataReady(recordId: String, audioData: ByteArray, filePath: String?, sampleRate: Int?) { audio.add(recordId to audioData) }
        }
        // With stream audio off, the test waits for one onAudioDataReady per sentence, carrying
        // that sentence's whole PCM.
        manager.enableStreamAudio = false
        manager.activeSessionId = 7
        val callback = SpeechCallback(7, manager, TranslationManager.SessionMode.TRANSLATION)
        fun res(json: String) = Gson().fromJson(json, AsrRes::class.java)
        fun piece(fill: Int) = ByteArray(2000) { fill.toByte() }

        // Two sentences whose speech pieces arrive interleaved; each translation takes its own index's pieces.
        callback.onRecognizeText(res("""{"definite":true,"textResult":"one"}"""))
        callback.onRecognizeText(res("""{"definite":true,"textResult":"two"}"""))
        // Index 1's pieces arrive first and the two indexes alternate, so only the definite index
        // can route each piece.
        callback.onTtsResult(1, piece(0x21), 16000, null)
        callback.onTtsResult(0, piece(0x11), 16000, null)
        callback.onTtsResult(1, piece(0x22), 16000, null)
        callback.onTtsResult(0, piece(0x12), 16000, null)
        callback.onTranslateText(res("""{"translateResult":{"definite":true,"definiteIndex":0,"text":"uno"}}"""))
        Thread.sleep(5)
        callback.onTranslateText(res("""{"translateResult":{"definite":true,"definiteIndex":1,"text":"dos"}}"""))
        // Waits up to 5 s, sleeping 20 ms of real time and moving the main looper 20 ms each turn,
        // until two audio callbacks have arrived.
        val deadline = System.currentTimeMillis() + 5_000
        while (audio.size < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }

        assertEquals(listOf("one" to "uno", "two" to "dos"), finals.map { it.originalText to it.translatedText })
        // Audio is found through recordId: translated text leads to recordId, and recordId leads
        // to PCM.
        val byText = finals.associate { it.translatedText to it.recordId }
        val pieces = audio.toMap()
        for ((text, fills) in mapOf("uno" to listOf(0x11, 0x12), "dos" to listOf(0x21, 0x22))) {
            val pcm = pieces.getValue(byText.getValue(text))
            // Two pieces make 4000 bytes. 50 ms at 16000 Hz is 800 16-bit samples, or 1600 bytes.
            // That leaves 2400 bytes unfaded: 2000 from the first piece and 400 from the second.
            assertEquals(4000, pcm.size)
            // The first piece, then the second up to the 50 ms fade at the end.
            assertArrayEquals(piece(fills[0]) + piece(fills[1]).copyOf(400), pcm.copyOf(2400))
        }
        manager.release()
    }
}
