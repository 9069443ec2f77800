// The earbud's end of the SDK message layer, on the GATT link of EarbudStandIn. It frames what it sends
// as BleMsgManager frames (version 1, encrypt<<4|msgSplit, msgId, last frameSeq, frameSeq, length of
// cmd + data LE16, cmd, data, CRC-16/MODBUS LE) and reads the app's frames as BleDataTool does: split
// messages are gathered and acknowledged on cmd 255 as MsgPackageManage.sendAck does, the app's acks
// of its own split messages are confirmed with group 0x11. As the earbud's firmware it answers the
// link init (cmd 79), signs in with its triplet (sid JSON on cmd 65), takes a file (cmd 66) and a feed
// file (cmd 75: 0x22 header, 0x24 packets), and fetches an AI image once told it is ready. Every
// message from the app is kept in [received], every whole file in [files].
package com.ixbera.host

import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class EarbudMessages(private val name: String, private val notify: (ByteArray) -> Unit) {

    class Message(val cmd: Int, val msgId: Int, val data: ByteArray, val split: Boolean) {
        override fun toString() = "$cmd ${hex(data)}"
    }

    /** The factory triplet; without a product key the earbud does not sign in. Null secret: it registers on FND. */
    @Volatile var productKey = ""
    @Volatile var productSecret = ""
    @Volatile var deviceSecret: String? = null
    /** Packet size it announces and frames with, and the memory (bytes) a file round may fill. */
    @Volatile var mtu = 180
    @Volatile var memory = 1700
    /** frameSeq of a packet of the app's next split message that is lost once. */
    @Volatile var dropOnce: Int? = null
    /** frames whose CRC did not match */
    @Volatile var badFrames = 0
    val received = CopyOnWriteArrayList<Message>()
    val files = ConcurrentHashMap<String, ByteArray>()

    private var nextId = 0x80
    private val parts = HashMap<Int, Array<ByteArray?>>()
    private var file = ByteArrayOutputStream()
    private var fileName = ""
    private var fileSize = 0
    private var feedType = 0
    private val feed = HashMap<Int, ByteArray>()

    /** Sends one message (a new msgId unless it answers one); it is split when longer than a packet. */
    @Synchronized
    fun send(cmd: Int, data: ByteArray, msgId: Int = (nextId++ and 0xFF)): Int {
        frames(cmd, msgId, data).forEach(notify)
        return msgId
    }

    fun frames(cmd: Int, msgId: Int, data: ByteArray): List<ByteArray> {
        val chunk = mtu - 10
        val total = maxOf(1, (data.size + chunk - 1) / chunk)
        return (0 until total).map { seq ->
            val part = data.copyOfRange(seq * chunk, minOf(data.size, (seq + 1) * chunk))
            val body = byteArrayOf(1, if (total > 1) 1 else 0, msgId.toByte(), (total - 1).toByte(), seq.toByte(),
                (part.size + 1).toByte(), ((part.size + 1) shr 8).toByte(), cmd.toByte()) + part
            body + le(crc16(body), 2)
        }
    }

    /** The app's write of the auth trigger: the earbud asks to be connected with its product key and name. */
    fun requestAuth() {
        if (productKey.isEmpty()) return
        val pk = productKey.toByteArray()
        val dn = name.toByteArray()
        send(79, byteArrayOf(1, 0, pk.size.toByte()) + pk + byteArrayOf(dn.size.toByte()) + dn)
    }

    /** A write from the app; false when it is not a frame of the message layer. */
    @Synchronized
    fun onWrite(b: ByteArray): Boolean {
        if (b.size < 10 || b[0].toInt() != 1 || b.size != u(b, 5, 2) + 9) return false
        if (crc16(b.copyOf(b.size - 2)) != u(b, b.size - 2, 2)) {
            badFrames++
            return true
        }
        val msgId = u(b, 2, 1)
        val last = u(b, 3, 1)
        val seq = u(b, 4, 1)
        val cmd = u(b, 7, 1)
        val data = b.copyOfRange(8, b.size - 2)
        if (b[1].toInt() and 0x0F == 0) {
            handle(Message(cmd, msgId, data, false))
            return true
        }
        if (dropOnce == seq) {
            dropOnce = null
            return true
        }
        val got = parts.getOrPut(msgId) { arrayOfNulls(last + 1) }
        if (seq < got.size) got[seq] = data
        val whole = got.all { it != null }
        if (seq == last || whole) {
            val flags = ByteArray((got.size + 7) / 8)
            got.forEachIndexed { i, p -> if (p != null) flags[i / 8] = (flags[i / 8].toInt() or (1 shl (i % 8))).toByte() }
            send(255, byteArrayOf(cmd.toByte(), 0, 0) + flags, msgId)
        }
        if (whole) {
            parts.remove(msgId)
            handle(Message(cmd, msgId, got.reduce { a, p -> a!! + p!! }!!, true))
        }
        return true
    }

    private fun handle(m: Message) {
        received.add(m)
        val d = m.data
        val type = if (d.isEmpty()) -1 else u(d, 0, 1)
        when (m.cmd) {
            // link init: [F0, 0, mtu, type, interval, cache LE4, device, memory LE4], then the device info
            79 -> if (type == 0xF0) {
                send(79, byteArrayOf(0xF0.toByte(), 0) + le(mtu, 2) + byteArrayOf(0, 40) + le(4096, 4) + byteArrayOf(0) + le(memory, 4), m.msgId)
            } else if (type == 0 && d.size == 1) {
                val info = ByteArray(27)
                productKey.toByteArray().copyInto(info, 4, 0, minOf(11, productKey.length))
                le(mtu, 2).copyInto(info, 20)
                send(79, info + byteArrayOf(name.length.toByte()) + name.toByteArray(), m.msgId)
            }
            65 -> signIn(JSONObject(String(d)))
            // the app's ack of a split message of the earbud: confirmed
            255 -> if (d.size > 1 && d[1].toInt() != 0x11) send(255, byteArrayOf(d[0], 0x11, 0), m.msgId)
            66 -> if (m.split) {
                file.write(d)
                if (file.size() < fileSize) send(66, byteArrayOf(3) + le(file.size(), 4), m.msgId) else files[fileName] = file.toByteArray()
            } else if (type == 0) {
                fileSize = u(d, 2, 4)
                fileName = String(d, 9, u(d, 8, 1))
                file = ByteArrayOutputStream()
                send(66, byteArrayOf(1, 0), m.msgId)
            }
            75 -> when (type) {
                0x22 -> {
                    feedType = u(d, 1, 1)
                    feed.clear()
                    send(75, byteArrayOf(0x23, d[1], 0))
                }
                0x24 -> {
                    feed[u(d, 5, 4)] = d.copyOfRange(13, 13 + u(d, 9, 4))
                    if (feed.size == u(d, 1, 4)) {
                        files["feed-$feedType"] = (0 until feed.size).fold(ByteArray(0)) { a, i -> a + feed[i]!! }
                        send(75, byteArrayOf(0x25, feedType.toByte(), 0))
                    }
                }
                // the AI image is ready: fetch it (AIGC, no id, index 0)
                0x56 -> if (d[1].toInt() == 0) send(75, byteArrayOf(0x20, 8, 0, 0, 0, 0, 0))
            }
        }
    }

    /** The earbud's side of FND / FGS / GTD / TKN (AliAgentImpl). */
    private fun signIn(msg: JSONObject) {
        val sid = msg.getString("sid")
        val q = JSONObject(msg.optString("data", "{}"))
        val a = JSONObject()
        val pk = productKey
        when (sid) {
            "FND" -> if (deviceSecret != null) a.put("code", 0) else {
                val ts = System.currentTimeMillis().toString()
                a.put("code", 1).put("productKey", pk).put("deviceName", name).put("timestamp", ts).put("sonce", ts.reversed())
                    .put("sign", CloudStandIn.hmac("HmacSHA1", productSecret, "deviceName${name}productKey${pk}random$ts"))
            }
            "FGS" -> {
                deviceSecret = q.getString("deviceSecret")
                a.put("code", 0)
            }
            "GTD" -> a.put("productKey", pk).put("deviceName", name).put("sign", CloudStandIn.hmac("HmacSHA1", deviceSecret,
                "clientId$pk.${name}deviceName${name}productKey${pk}timestamp${q.getString("timestamp")}"))
            "TKN" -> a.put("sign", CloudStandIn.hmac("HmacSHA256", deviceSecret, "appId=${q.getString("appId")}&token=${q.getString("token")}" +
                "&productKey=$pk&deviceName=$name&timestamp=${q.getString("timestamp")}"))
            else -> return
        }
        send(65, JSONObject().put("sid", sid).put("data", a.toString()).toString().toByteArray())
    }

    companion object {
        fun crc16(b: ByteArray): Int {
            var crc = 0xFFFF
            for (x in b) {
                crc = crc xor (x.toInt() and 0xFF)
                repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1 }
            }
            return crc
        }

        fun le(v: Int, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }

        fun u(b: ByteArray, at: Int, n: Int) = (0 until n).fold(0) { v, i -> v or ((b[at + i].toInt() and 0xFF) shl (8 * i)) }

        fun hex(b: ByteArray) = b.joinToString("") { "%02X".format(it) }
    }
}
