// Stand-in for the translation earbud (a device, not rebuilt), on Robolectric's Bluetooth shadows:
// an earbud bonded and connected (HFP and A2DP) through EarbudClassic (HFP address 41:42:.., BLE address 94:00:..,
// name I16_<8 hex>, see DeviceIdentity)
// that advertises for a BLE scan, serves the GATT layout BleClient looks for, enables notifications,
// settles the MTU, answers command writes in the reply formats BleCommandManager parses, sends key,
// volume and mic-status notifications, and streams audio (55 AA A5 59 + 80 bytes of the given file,
// every 40 ms) from a 55 AA A5 59 write until a 55 AA A5 58 write. The SDK's messages and the
// 55 AA A5 5A auth trigger go to its EarbudMessages.
// The app's command writes carry no header bytes (they are blank in BleCommandManager), so the
// wire cannot tell them apart: the test names, with expect(), what the next blank write stands for.
package com.ixbera.host

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import net.ixbera.platform.ble.BleClient
import net.ixbera.platform.device.DeviceIdentity
import org.robolectric.Shadows.shadowOf

class EarbudStandIn(
    context: Context,
    private val audioFile: File? = null,
    suffix: String = "A1B2C3D4",
    val classic: EarbudClassic = EarbudClassic(context),
) {

    enum class Command { BATTERY, VERSION, MIC_STATUS, SPEAKER_STATUS, MUTE_MIC, UNMUTE_MIC, MUTE_SPEAKER, UNMUTE_SPEAKER }

    val hfpAddress: String = DeviceIdentity.normalizeMac("4142$suffix")!!
    val bleAddress: String = DeviceIdentity.toBleAddress(hfpAddress)!!
    val name: String = DeviceIdentity.synthesizeI16Name(hfpAddress)!!

    @Volatile var batteryLevel = 8
    @Volatile var version = "V1.2.3"
    @Volatile var micMuted = false
    @Volatile var speakerMuted = false
    @Volatile var volume = 10

    /** Every non-blank write the earbud received, in order. */
    val writes = CopyOnWriteArrayList<ByteArray>()

    /** Its end of the SDK message layer. */
    val messages = EarbudMessages(name) { notify(it) }

    private val expected = ConcurrentLinkedQueue<Command>()
    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "earbud").apply { isDaemon = true } }
    @Volatile private var link: Link? = null
    private var audio: ScheduledFuture<*>? = null

    private class Link(val gatt: BluetoothGatt, val app: BluetoothGattCallback, val notifyChar: BluetoothGattCharacteristic) {
        @Volatile var subscribed = false
    }

    private val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter

    init {
        classic.setLink(classic.bond(hfpAddress, name), true)
        val ble = adapter.getRemoteDevice(bleAddress)
        shadowOf(ble).setName(name)
        shadowOf(ble).setGattConnectionInterceptor { gatt -> onNewGatt(gatt) }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(ble, ScanRecord.parseFromBytes(advertisement()), -55, 0L))
    }

    /** The next blank command write stands for [command]. */
    fun expect(command: Command) {
        expected.add(command)
    }

    fun notifyKey(deviceType: Int, buttonType: Int, actionType: Int, functionType: Int, scene: Int) =
        notify(byteArrayOf(deviceType.toByte(), buttonType.toByte(), actionType.toByte(), functionType.toByte(), scene.toByte()))

    fun notifyVolume(muted: Boolean, level: Int) = notify(byteArrayOf(bit(muted), level.toByte()))

    fun notifyMic(muted: Boolean) = notify(byteArrayOf(0x30, bit(muted)))

    /** Its classic link (HFP and A2DP) lost or back, as out of range or in and out of its case. */
    fun setClassicLink(connected: Boolean) = classic.setLink(adapter.getRemoteDevice(hfpAddress), connected)

    fun shutdown() {
        worker.shutdownNow()
    }

    private fun advertisement(): ByteArray {
        val uuid16 = (BleClient.SERVICE_UUID.mostSignificantBits ushr 32).toInt()
        val nameBytes = name.toByteArray()
        return byteArrayOf(2, 0x01, 0x06, 3, 0x03, uuid16.toByte(), (uuid16 shr 8).toByte(), (nameBytes.size + 1).toByte(), 0x09) + nameBytes
    }

    private fun onNewGatt(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val service = BluetoothGattService(BleClient.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val notifyChar = characteristic(BleClient.DATA_IN_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY).apply {
            addDescriptor(BluetoothGattDescriptor(BleClient.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
        }
        service.addCharacteristic(characteristic(BleClient.DATA_OUT_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE))
        service.addCharacteristic(notifyChar)
        service.addCharacteristic(characteristic(BleClient.OTA_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE))
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notifyChar)
        val l = Link(gatt, shadow.gattCallback, notifyChar)
        shadow.setGattCallback(Relay(l))
        link = l
        worker.schedule({ shadow.notifyConnection(bleAddress) }, 20, TimeUnit.MILLISECONDS)
    }

    private fun characteristic(uuid: UUID, property: Int) =
        BluetoothGattCharacteristic(uuid, property, BluetoothGattCharacteristic.PERMISSION_WRITE)

    /** Passes the stack's callbacks to the app and sees what the app writes. */
    private inner class Relay(private val l: Link) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (link === l) {
                    link = null
                    worker.execute { stopAudio() }
                }
            }
            l.app.onConnectionStateChange(gatt, status, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = l.app.onServicesDiscovered(gatt, status)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            l.subscribed = descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            l.app.onDescriptorWrite(gatt, descriptor, status)
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = l.app.onMtuChanged(gatt, minOf(mtu, 185), status)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val bytes = c.value?.copyOf() ?: ByteArray(0)
            l.app.onCharacteristicWrite(gatt, c, status)
            worker.execute { onWrite(bytes) }
        }
    }

    private fun onWrite(bytes: ByteArray) {
        if (bytes.isEmpty()) {
            expected.poll()?.let { notifyNow(reply(it)) }
            return
        }
        writes.add(bytes)
        when {
            bytes.contentEquals(MIC_START) -> startAudio()
            bytes.contentEquals(MIC_STOP) -> stopAudio()
            bytes.contentEquals(AUTH) -> messages.requestAuth()
            else -> messages.onWrite(bytes)
        }
    }

    private fun reply(command: Command): ByteArray = when (command) {
        Command.BATTERY -> byteArrayOf(0x40, batteryLevel.toByte())
        Command.VERSION -> version.toByteArray()
        Command.MIC_STATUS -> byteArrayOf(0x30, bit(micMuted))
        Command.SPEAKER_STATUS -> byteArrayOf(bit(speakerMuted), volume.toByte())
        Command.MUTE_MIC, Command.UNMUTE_MIC -> {
            micMuted = command == Command.MUTE_MIC
            byteArrayOf(0x30, bit(micMuted))
        }
        Command.MUTE_SPEAKER, Command.UNMUTE_SPEAKER -> {
            speakerMuted = command == Command.MUTE_SPEAKER
            byteArrayOf(bit(speakerMuted), volume.toByte())
        }
    }

    private fun startAudio() {
        if (audio != null) return
        val pcm = audioFile?.readBytes()?.takeIf { it.isNotEmpty() } ?: ByteArray(AUDIO_PAYLOAD)
        var pos = 0
        audio = worker.scheduleAtFixedRate({
            notifyNow(MIC_START + ByteArray(AUDIO_PAYLOAD) { pcm[(pos + it) % pcm.size] })
            pos = (pos + AUDIO_PAYLOAD) % pcm.size
        }, 0, 40, TimeUnit.MILLISECONDS)
    }

    private fun stopAudio() {
        audio?.cancel(false)
        audio = null
    }

    fun notify(bytes: ByteArray) {
        worker.execute { notifyNow(bytes) }
    }

    private fun notifyNow(bytes: ByteArray) {
        val l = link ?: return
        if (l.subscribed) l.app.onCharacteristicChanged(l.gatt, l.notifyChar, bytes)
    }

    private fun bit(on: Boolean): Byte = if (on) 1 else 0

    private companion object {
        const val AUDIO_PAYLOAD = 80
        val MIC_START = byteArrayOf(0x55, 0xAA.toByte(), 0xA5.toByte(), 0x59)
        val MIC_STOP = byteArrayOf(0x55, 0xAA.toByte(), 0xA5.toByte(), 0x58)
        val AUTH = byteArrayOf(0x55, 0xAA.toByte(), 0xA5.toByte(), 0x5A)
    }
}
