package net.ixbera.platform

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

/** An error or notImplemented answer to a call. */
internal class Failure(val code: String, val message: String? = null)

/** The plugin's method channel on this engine, as Dart calls it. */
internal val FlutterEngine.platform: MethodChannel.MethodCallHandler
    get() = dartExecutor.methodHandlers.getValue("ixbera_platform")

/** Sends one call as Dart would; its answer (a result or a [Failure]) comes into the list returned. */
internal fun MethodChannel.MethodCallHandler.post(method: String, args: Any? = emptyMap<String, Any?>()): MutableList<Any?> {
    val replies = CopyOnWriteArrayList<Any?>()
    onMethodCall(MethodCall(method, args), object : MethodChannel.Result {
        override fun success(result: Any?) { replies.add(result) }
        override fun error(code: String, message: String?, details: Any?) { replies.add(Failure(code, message)) }
        override fun notImplemented() { replies.add(Failure("NOT_IMPLEMENTED")) }
    })
    return replies
}

/**
 * Sends one call and runs the main looper until it is answered, then [settle] times 20 ms more so
 * its events are out; [timeoutMs] and [timedOut] as for [waitFor].
 */
internal fun MethodChannel.MethodCallHandler.call(method: String, args: Any?, settle: Int = 5, timeoutMs: Long = 20_000,
                                                  timedOut: () -> String = { "timed out" }): Any? {
    val replies = post(method, args)
    waitFor(timeoutMs, timedOut) { replies.isNotEmpty() }
    repeat(settle) { idle(20) }
    return replies.single()
}

/** Runs the main looper along with real time until [condition] holds; fails with [timedOut] after [timeoutMs]. */
internal fun waitFor(timeoutMs: Long = 20_000, timedOut: () -> String = { "timed out" }, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline, timedOut)
        idle(10)
    }
}

/** Main-looper time (the handlers' coroutines and delays) moves along with real time. */
internal fun idle(ms: Long) {
    Thread.sleep(ms)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
