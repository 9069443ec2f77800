/*
 * Derives a consistent identity for one device from a name and either of its two radio addresses.
 * The factories normalize the given address and compute the other one by swapping the first two
 * octets between fixed prefixes. When no usable name is given, they build one from the address.
 * The helpers normalize MACs and names and compare devices by address or name suffix.
 */
package net.ixbera.platform.device

data class DeviceIdentity(
    val deviceName: String?,
    val hfpAddress: String?,
    val bleAddress: String?
) {
    /**
     * Computed in the constructor and left out of equals, hashCode and copy, because a data class
     * uses only primary-constructor properties for those.
     */
    val starburstDeviceName: String? = deviceName
        ?: synthesizeI16Name(hfpAddress)
        ?: synthesizeI16Name(bleAddress)

    /**
     * Reads starburstDeviceName, so it must stay declared below it; the final fallback is the
     * literal unknown.
     */
    val sessionToken: String = hfpAddress
        ?: toHfpAddress(bleAddress)
        ?: starburstDeviceName
        ?: "unknown"

    companion object {
        private const val HFP_PREFIX = "41:42"
        private const val BLE_PREFIX = "94:00"

        fun fromHfp(deviceName: String?, hfpAddress: String?): DeviceIdentity {
            val normalizedHfp = toHfpAddress(hfpAddress)
            return DeviceIdentity(
                deviceName = normalizeName(deviceName) ?: synthesizeI16Name(normalizedHfp),
                hfpAddress = normalizedHfp,
                bleAddress = toBleAddress(normalizedHfp)
            )
        }

        fun fromBle(deviceName: String?, bleAddress: String?): DeviceIdentity {
            val normalizedBle = toBleAddress(bleAddress)
            return DeviceIdentity(
                deviceName = normalizeName(deviceName) ?: synthesizeI16Name(normalizedBle),
                hfpAddress = toHfpAddress(normalizedBle),
                bleAddress = normalizedBle
            )
        }

        // HFP and BLE addresses of a device differ only in the first two octets.
        fun toHfpAddress(address: String?): String? {
            val normalized = normalizeMac(address) ?: return null
            // substring(6) skips the two-octet prefix and its colons, so 94:00:AA:BB:CC:DD becomes
            // 41:42:AA:BB:CC:DD; other addresses pass through unchanged.
            return if (normalized.startsWith("$BLE_PREFIX:")) {
                "$HFP_PREFIX:${normalized.substring(6)}"
            } else {
                normalized
            }
        }

        fun toBleAddress(address: String?): String? {
            val normalized = normalizeMac(address) ?: return null
            return if (normalized.startsWith("$HFP_PREFIX:")) {
                "$BLE_PREFIX:${normalized.substring(6)}"
            } else {
                normalized
            }
        }

        fun normalizeMac(address: String?): String? {
            val trimmed = address?.trim()?.uppercase().orEmpty()
            if (trimmed.isBlank()) return null
            val compact = trimmed.replace(":", "")
            // Valid input is regrouped, so aabbccddeeff becomes AA:BB:CC:DD:EE:FF. Anything that
            // is not exactly 12 hex digits is returned trimmed and uppercased.
            if (compact.length != 12 || compact.any { it !in '0'..'9' && it !in 'A'..'F' }) {
                return trimmed
            }
            return compact.chunked(2).joinToString(":")
        }

        fun synthesizeI16Name(address: String?): String? {
            val normalized = normalizeMac(address) ?: return null
            val compact = normalized.replace(":", "")
            if (compact.length != 12) return null
            // For example, AA:BB:CC:DD:EE:FF gives I16_CCDDEEFF.
            return "I16_${compact.takeLast(8)}"
        }

        fun nameSuffix(name: String?): String? {
            val normalized = normalizeName(name) ?: return null
            val match = Regex("""^I16_([0-9A-F]{4,8})$""").find(normalized) ?: return null
            // Short suffixes are zero-padded to eight digits, so I16_ABCD gives 0000ABCD, the same
            // width synthesizeI16Name produces.
            return match.groupValues[1].padStart(8, '0')
        }

        fun sameDeviceByAddressSuffix(left: String?, right: String?): Boolean {
            val leftCompact = normalizeMac(left)?.replace(":", "") ?: return false
            val rightCompact = normalizeMac(right)?.replace(":", "") ?: return false
            // Only the last four hex digits are compared, so 11:22:33:44:AB:CD and
            // 94:00:00:00:AB:CD match.
            return leftCompact.length >= 4 &&
                rightCompact.length >= 4 &&
                leftCompact.takeLast(4) == rightCompact.takeLast(4)
        }

        fun normalizeName(name: String?): String? {
            val trimmed = name?.trim().orEmpty()
            if (trimmed.isBlank()) return null
            if (trimmed.equals("Unknown", ignoreCase = true)) return null
            return trimmed.uppercase()
        }
    }
}
