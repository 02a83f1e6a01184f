/*
 * Server screen state, defaulting to stopped on ApiServer.DEFAULT_PORT, a dash for the IP, and no
 * error.
 */
package com.solbeza.ui

import com.solbeza.server.ApiServer

data class ServerUiState(
    val serverStatus: ServerStatus = ServerStatus.STOPPED,
    val port: Int = ApiServer.DEFAULT_PORT,
    val localIp: String = "—",
    val serverError: String? = null,
)
