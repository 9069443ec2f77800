package net.ixbera.platform.util

/**
 * 设备信息
 *
 * name 和 address 一起存储，配合 [AtomicDeviceInfo] 在多线程下原子更新和读取。
 */
data class DeviceInfo(
    /** 设备名称 */
    val name: String?,

    /** 设备地址 */
    val address: String?,
) {
    companion object {
        /**
         * Both fields are null. AtomicDeviceInfo starts with this shared instance and returns to
         * it on clear().
         */
        val EMPTY = DeviceInfo(null, null)
    }
}
