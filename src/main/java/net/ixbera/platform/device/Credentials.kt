/*
 * Holds an ak and sk pair plus an optional token, which is null by default.
 */
package net.ixbera.platform.device

data class Credentials(
    val ak: String,
    val sk: String,
    val token: String? = null
)
