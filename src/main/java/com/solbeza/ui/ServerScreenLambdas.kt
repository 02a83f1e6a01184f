/*
 * Holds the fixed composable pieces of the server screen: the port field label and the start and
 * stop button contents. Each one is built once and reads no outside state.
 */
package com.solbeza.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ── Server screen ──────────────────────────────────────────────────────────────

internal val portLabel: @Composable () -> Unit = { Text("Port") }

/**
 * There is no Spacer here; the leading space in " Start" makes the gap after the 18 dp icon, and
 * Stop does the same.
 */
internal val startButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PlayArrow, null, Modifier.size(18.dp))
    Text(" Start")
}

internal val stopButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Stop, null, Modifier.size(18.dp))
    Text(" Stop")
}
