// Stand-in for the classic (BR/EDR) side of the translation earbud and the phone's Bluetooth stack, on
// Robolectric's shadows: bonded devices, HEADSET (HFP) and A2DP profile proxies that report which
// devices are connected, the connection-state broadcasts the stack sends on each change, the app's
// HEADSET connect and disconnect answered for the earbud's whole classic link (HFP and A2DP), the
// earbud as a media output of the phone while its A2DP is up, and the adapter switched off and on.
// EarbudStandIn is the BLE side of the same earbud.
package com.ixbera.host

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPort
import android.os.ParcelUuid
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowBluetoothHeadset
import org.robolectric.util.ReflectionHelpers

class EarbudClassic(private val context: Context) {

    private val adapter: BluetoothAdapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    val headset: BluetoothHeadset = Shadow.newInstanceOf(BluetoothHeadset::class.java)
    val a2dp: BluetoothA2dp = Shadow.newInstanceOf(BluetoothA2dp::class.java)
    private val audio = shadowOf(context.getSystemService(AudioManager::class.java))
    private val outputs = HashMap<String, AudioDeviceInfo>()

    init {
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset)
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp)
        Shadow.extract<StackHeadset>(headset).link = { device, connected -> setLink(device, connected) }
    }

    /** Bonds a device offering the Hands-Free service, e.g. the earbud's HFP address and name. */
    fun bond(address: String, name: String): BluetoothDevice {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setUuids(arrayOf(HANDS_FREE))
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
        context.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED))
        return device
    }

    fun setHeadset(device: BluetoothDevice, connected: Boolean) =
        setProfile(BluetoothProfile.HEADSET, BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, device, connected)

    fun setA2dp(device: BluetoothDevice, connected: Boolean) {
        setProfile(BluetoothProfile.A2DP, BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, device, connected)
        // While A2DP is up the earbud is one of the phone's media outputs, and tracks are routed to it.
        if (connected && device.address !in outputs) {
            val output = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()
            ReflectionHelpers.getField<AudioPort>(output, "mPort").let {
                ReflectionHelpers.setField(it, "mAddress", device.address)
                ReflectionHelpers.setField(it, "mName", device.name)
                ReflectionHelpers.setField(it, "mRole", AudioPort.ROLE_SINK)
            }
            outputs[device.address] = output
            audio.addOutputDevice(output, true)
            ShadowAudioTrack.setRoutedDevice(output)
        } else if (!connected) {
            outputs.remove(device.address)?.let {
                audio.removeOutputDevice(it, true)
                ShadowAudioTrack.setRoutedDevice(null)
            }
        }
    }

    /** The earbud's classic link, HFP and A2DP together: connected, or lost (out of range, case closed). */
    fun setLink(device: BluetoothDevice, connected: Boolean) {
        setHeadset(device, connected)
        setA2dp(device, connected)
    }

    /** Switches the adapter off or on, as the system settings do. */
    fun setAdapter(on: Boolean) {
        val previous = adapter.state
        val state = if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF
        shadowOf(adapter).setState(state)
        shadowOf(adapter).setEnabled(on)
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, state)
            .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous))
    }

    private fun setProfile(profile: Int, action: String, device: BluetoothDevice, connected: Boolean) {
        val proxy = if (profile == BluetoothProfile.HEADSET) headset else a2dp
        val previous = proxy.getConnectionState(device)
        val state = if (connected) BluetoothProfile.STATE_CONNECTED else BluetoothProfile.STATE_DISCONNECTED
        if (profile == BluetoothProfile.HEADSET) {
            if (connected) shadowOf(headset).addDevice(device, state) else shadowOf(headset).removeDevice(device)
        } else {
            if (connected) shadowOf(a2dp).addDevice(device, state) else shadowOf(a2dp).removeDevice(device)
        }
        shadowOf(device).setConnected(headset.connectedDevices.contains(device) || a2dp.connectedDevices.contains(device))
        shadowOf(adapter).setProfileConnectionState(profile,
            if (proxy.connectedDevices.isEmpty()) BluetoothProfile.STATE_DISCONNECTED else BluetoothProfile.STATE_CONNECTED)
        context.sendBroadcast(Intent(action)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, previous)
            .putExtra(BluetoothProfile.EXTRA_STATE, state))
    }

    private companion object {
        val HANDS_FREE: ParcelUuid = ParcelUuid.fromString("0000111e-0000-1000-8000-00805f9b34fb")
    }
}

/** The phone's stack behind the HEADSET proxy: the app's connect and disconnect move the earbud's classic link. */
@Implements(BluetoothHeadset::class)
class StackHeadset : ShadowBluetoothHeadset() {
    var link: ((BluetoothDevice, Boolean) -> Unit)? = null

    @Implementation
    override fun connect(device: BluetoothDevice): Boolean {
        val link = link ?: return super.connect(device)
        if (device in connectedDevices) return false
        link(device, true)
        return true
    }

    @Implementation
    override fun disconnect(device: BluetoothDevice): Boolean {
        val link = link ?: return super.disconnect(device)
        if (device !in connectedDevices) return false
        link(device, false)
        return true
    }
}
