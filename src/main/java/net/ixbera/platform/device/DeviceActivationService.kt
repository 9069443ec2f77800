package net.ixbera.platform.device

/**
 * File-private, so only code in this file can read it.
 */
private const val DEFAULT_API_BASE_URL = "https://api.example.com"
