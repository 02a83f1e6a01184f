package com.solbeza.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.solbeza.R
import com.solbeza.server.ApiServer

/**
 * The server's status, its address while it runs, the last start error, the port and Start or Stop.
 */
@Composable
fun ServerScreen(viewModel: MainViewModel) {
    val state by viewModel.serverUiState.collectAsState()
    var portText by rememberSaveable { mutableStateOf(state.port.toString()) }
    val running = state.serverStatus == ServerStatus.RUNNING

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            stringResource(if (running) R.string.server_running else R.string.server_stopped),
            style = MaterialTheme.typography.headlineSmall,
        )
        if (running) {
            Text("http://${state.localIp}:${state.port}", style = MaterialTheme.typography.titleMedium)
        }
        state.serverError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        OutlinedTextField(
            value = portText,
            onValueChange = { portText = it },
            label = portLabel,
            enabled = !running,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        if (running) {
            Button(onClick = viewModel::stopServer, content = stopButtonContent)
        } else {
            Button(
                onClick = { viewModel.startServer(portText.toIntOrNull() ?: ApiServer.DEFAULT_PORT) },
                content = startButtonContent,
            )
        }
    }
}
