// The Flutter host driver of the start (DESIGN.md "The start"): the part of the engine and the Dart
// code that the start needs. It starts the cloud and earbud stand-ins, launches the manifest's
// launcher activity under Robolectric, taps Agree on the consent screen and, once MainActivity is
// up, plays the Dart side from a calls file (-Dcalls=...):
//   method {json arguments}   a call over "ixbera_platform"; prints "> call", then "< result" or "! CODE message"
//   @earbud <action> ...      drives the earbud stand-in (see earbud())
//   @phone bluetooth off|on   switches the phone's Bluetooth adapter
//   @app background|foreground  stops MainActivity, or starts it again
//   @wait <ms>                idles the main looper
//   # ...                     a comment
// Every event of "ixbera_platform/events" is printed as "* type {data}" when it arrives.
// ${cloud}, ${earbud.name}, ${earbud.ble} and ${earbud.hfp} are replaced in each line. In the JSON,
// whole numbers reach the plugin as Int (Long when larger), others as Double, arrays as List, and
// {"$bytes":"<hex>"} or {"$file":"<path>"} as ByteArray, as Dart's codec delivers them.
package com.ixbera.host

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.ixbera.bluetoothaudioassistant.R
import com.pellanex.sdk.core.ntp.NtpTimeSync
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.PrintStream
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class HostDriver {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var out: PrintStream
    private lateinit var messenger: BinaryMessenger
    private lateinit var earbud: EarbudStandIn
    private lateinit var main: ActivityController<Activity>
    private var background = false
    private var vars = emptyMap<String, String>()
    private var earbudSeen = 0
    private var messagesSeen = 0

    @Test
    fun start() {
        val calls = System.getProperty("calls")?.takeIf { it.isNotBlank() && !it.startsWith("\${") }
            ?: error("name a calls file: -Dcalls=examples/tour.calls")
        run(File(calls).readLines(), System.out)
    }

    /** The whole start: stand-ins, consent screen, MainActivity, then the calls. */
    fun run(lines: List<String>, out: PrintStream) {
        this.out = out
        // The SDK's time sync names public hosts; here it asks this machine, which does not answer.
        NtpTimeSync.NTP_SERVERS.replaceAll { "127.0.0.1" }
        val cloud = CloudStandIn(PRODUCT_KEY, PRODUCT_SECRET, APP_ID).start()
        // The permissions the user grants when the app asks for them.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WAKE_LOCK)
        // The media player plays the MP3 files it is given for their frames' duration.
        Mp3Media.install()
        // The phone's Bluetooth is on, as the translation start checks.
        earbud = EarbudStandIn(app, classic = EarbudClassic(app).apply { setAdapter(true) })
        vars = mapOf("cloud" to cloud.url(), "earbud.name" to earbud.name, "earbud.ble" to earbud.bleAddress, "earbud.hfp" to earbud.hfpAddress)
        out.println("# cloud stand-in at ${cloud.url()}, earbud ${earbud.name} (BLE ${earbud.bleAddress})")

        val consent = launch(app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("no launcher activity"))
        val views = views(consent.get().findViewById<View>(android.R.id.content)!!)
        views.filterIsInstance<CheckBox>().single().performClick()
        views.filterIsInstance<TextView>().single { it.text.toString() == app.getString(R.string.privacy_consent_agree) }.performClick()
        val next = shadowOf(consent.get()).nextStartedActivity ?: error("Agree opened nothing")
        out.println("# ${consent.get().javaClass.simpleName}: Agree tapped, opening ${next.component!!.shortClassName}")
        // The consent screen finished itself: the system pauses it, shows the next one, then stops it.
        consent.pause()
        main = launch(next)
        consent.stop().destroy()
        messenger = (main.get() as FlutterActivity).flutterEngine!!.dartExecutor
        messenger.streamHandlers.getValue("ixbera_platform/events").onListen(null, EventChannel.EventSink { event ->
            val e = event as Map<*, *>
            out.println("* ${e["type"]} ${show(e["data"])}")
        })
        out.println("# ${main.get().javaClass.simpleName} up")
        try {
            play(lines)
            idle(300)
        } finally {
            if (!background) main.pause().stop()
            main.destroy()
            idle(100)
            earbud.shutdown()
            cloud.close()
        }
    }

    private fun play(lines: List<String>) {
        for (raw in lines) {
            val line = Regex("""\$\{([\w.]+)}""").replace(raw.trim()) { vars[it.groupValues[1]] ?: it.value }
            if (line.isEmpty() || line.startsWith("#")) continue
            val words = line.split(Regex("\\s+"))
            try {
                when (words[0]) {
                    "@wait" -> { out.println(line); idle(words[1].toLong()) }
                    "@earbud" -> { out.println(line); earbud(words.drop(1)) }
                    "@phone" -> { out.println(line); earbud.classic.setAdapter(words[2] == "on"); idle(100) }
                    "@app" -> {
                        out.println(line)
                        background = words[1] == "background"
                        if (background) main.pause().stop() else main.restart().resume()
                        idle(100)
                    }
                    else -> call(words[0], line.substring(words[0].length).trim())
                }
            } catch (e: RuntimeException) {
                out.println("! BAD_LINE $e")
            }
        }
    }

    /** The earbud's actions; each is one branch. */
    private fun earbud(args: List<String>) {
        val n by lazy { args.drop(1).map { it.toInt() } }
        when (args[0]) {
            // its classic link (HFP and A2DP) lost or back
            "hfp" -> earbud.setClassicLink(args[1] == "on")
            // the mic-status notification (on = not muted)
            "mic" -> earbud.notifyMic(args[1] != "on")
            // deviceType buttonType actionType functionType scene
            "key" -> earbud.notifyKey(n[0], n[1], n[2], n[3], n[4])
            // level [muted]
            "volume" -> earbud.notifyVolume(args.getOrNull(2) == "muted", args[1].toInt())
            // what the next blank command write stands for, e.g. battery, version, mic_status
            "expect" -> earbud.expect(EarbudStandIn.Command.valueOf(args[1].uppercase()))
            // raw bytes notified from the earbud
            "send" -> earbud.notify(hex(args.drop(1).joinToString("")))
            // what the earbud has received since the last look
            "received" -> {
                val writes = earbud.writes.toList()
                out.println("< ${writes.drop(earbudSeen).map { hex(it) }}")
                earbudSeen = writes.size
            }
            // its factory product key and secret: with them it signs the app in when the SDK link opens
            "triplet" -> earbud.messages.apply { productKey = args[1]; productSecret = args[2] }
            // a message of the SDK message layer from the earbud: cmd, data in hex (framed, split when long)
            "msg" -> earbud.messages.send(args[1].toInt(), hex(args.drop(2).joinToString("")))
            // an HTTP request the earbud has the app make (cmd 67): method code (0 GET, 0x40 download), url
            "http" -> earbud.messages.send(67, byteArrayOf(args[1].toInt().toByte()) + EarbudMessages.le(args[2].length, 2) +
                args[2].toByteArray() + ByteArray(6))
            // the SDK messages the earbud has received since the last look, and the files it holds
            "messages" -> {
                val got = earbud.messages.received.toList()
                got.drop(messagesSeen).forEach { out.println("< ${it.cmd} ${show(it.data)}") }
                messagesSeen = got.size
                out.println("< files ${earbud.messages.files.mapValues { it.value.size }}")
            }
            else -> error("unknown earbud action ${args[0]}")
        }
        idle(100)
    }

    /** Sends one call as Dart would and runs the main looper until it is answered or times out. */
    private fun call(method: String, json: String) {
        out.println("> $method${if (json.isEmpty()) "" else " $json"}")
        val reply = AtomicReference<String>()
        messenger.methodHandlers.getValue("ixbera_platform").onMethodCall(
            MethodCall(method, if (json.isEmpty()) null else value(JsonParser.parseString(json))),
            object : MethodChannel.Result {
                override fun success(result: Any?) = reply.set("< ${show(result)}")
                override fun error(code: String, message: String?, details: Any?) = reply.set("! $code ${message.orEmpty()}")
                override fun notImplemented() = reply.set("! NOT_IMPLEMENTED")
            })
        val deadline = System.currentTimeMillis() + TIMEOUT_MS
        while (reply.get() == null && System.currentTimeMillis() < deadline) idle(10)
        out.println(reply.get() ?: "! TIMEOUT no answer in ${TIMEOUT_MS / 1000} s")
        idle(100)
    }

    private fun idle(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 10)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
        }
    }

    private fun value(e: JsonElement): Any? = when {
        e.isJsonNull -> null
        e.isJsonArray -> e.asJsonArray.map { value(it) }
        e.isJsonObject -> e.asJsonObject.let { o ->
            when {
                o.has("\$bytes") -> hex(o["\$bytes"].asString)
                o.has("\$file") -> File(o["\$file"].asString).readBytes()
                else -> o.entrySet().associate { it.key to value(it.value) }
            }
        }
        e.asJsonPrimitive.isNumber -> e.asString.let { s ->
            if (s.any { it in ".eE" }) s.toDouble() else s.toLongOrNull()?.let { if (it.toInt().toLong() == it) it.toInt() else it }
        }
        e.asJsonPrimitive.isBoolean -> e.asBoolean
        else -> e.asString
    }

    /** A value as readable JSON; long byte arrays, lists and strings are cut. */
    private fun show(v: Any?): String = when (v) {
        null -> "null"
        is String -> com.google.gson.Gson().toJson(if (v.length > 160) v.take(160) + "…(${v.length} chars)" else v)
        is ByteArray -> "\"" + (if (v.size > 32) hex(v.copyOf(32)) + "…(${v.size} bytes)" else hex(v)) + "\""
        is Map<*, *> -> v.entries.joinToString(", ", "{", "}") { "\"${it.key}\": ${show(it.value)}" }
        is List<*> -> if (v.size > 32) v.take(32).joinToString(", ", "[", ", …(${v.size} items)]") { show(it) }
            else v.joinToString(", ", "[", "]") { show(it) }
        else -> v.toString()
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent) =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()

    private fun views(root: View): List<View> =
        if (root !is ViewGroup) listOf(root) else listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) }

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    companion object {
        /** The product the cloud stand-in knows: the credentials of examples/tour.calls. */
        const val PRODUCT_KEY = "pk-tour"
        const val PRODUCT_SECRET = "ps-tour"
        const val APP_ID = "app-tour"
        const val TIMEOUT_MS = 60_000L
    }
}
