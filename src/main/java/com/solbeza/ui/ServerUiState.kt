package com.solbeza.ui

/**
 * Defaults: server stopped on port 1234, a dash for the IP, no error.
 */
data class ServerUiState(
    val serverStatus: ServerStatus = ServerStatus.STOPPED,
    val port: Int = 1234,
    val localIp: String = "—",
    val serverError: String? = null,
)
