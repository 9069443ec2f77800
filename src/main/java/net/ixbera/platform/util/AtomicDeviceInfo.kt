/*
 * Keeps one immutable DeviceInfo in an AtomicReference, so each read returns a name and address
 * from a single set or clear.
 */
package net.ixbera.platform.util

import java.util.concurrent.atomic.AtomicReference

/**
 * 线程安全的设备信息容器
 */
class AtomicDeviceInfo {
    private val ref = AtomicReference(DeviceInfo.EMPTY)

    fun get(): DeviceInfo = ref.get()

    fun set(name: String?, address: String?) {
        ref.set(DeviceInfo(name, address))
    }

    fun clear() {
        ref.set(DeviceInfo.EMPTY)
    }
}
