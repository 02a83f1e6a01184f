/*
 * Holds fixed composable lambdas for the models screen: icons, the list header, button contents
 * and text-field or dialog labels. None of them reads a variable from outside, so each val is
 * built once and the same instance can be passed on every recomposition. The receiver type shows
 * where each one fits. RowScope lambdas match a Material3 button's content slot, the LazyItemScope
 * one a lazy list item, and plain () -> Unit ones icon, title or label slots.
 */
package com.solbeza.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// ── Models screen ──────────────────────────────────────────────────────────────

internal val addCustomModelIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Add, "Add custom model URL")
}

/**
 * The LazyItemScope receiver lets this be passed directly as a lazy list item's content, and the 4
 * dp top padding separates the description from the title.
 */
internal val modelsHeaderItem: @Composable LazyItemScope.() -> Unit = {
    Text("Models", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
    Text(
        "Download .task model files for LiteRT inference. Tap the info icon to open the model's download page.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 4.dp),
    )
}

/**
 * Its content description is set because no text sits beside this icon. At 18 dp it matches the
 * delete icon.
 */
internal val openModelPageIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Info, "Open model page", Modifier.size(18.dp))
}

/**
 * The icon has a null content description because the Text next to it already labels the button.
 * Cancel and Unload below use the same layout of a 16 dp icon, a 4 dp gap and a label.
 */
internal val downloadButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Download, null, Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text("Download")
}

internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Close, null, Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text("Cancel")
}

internal val unloadButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Stop, null, Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text("Unload")
}

/**
 * It is tinted with the theme's error colour, while the other icons keep the default tint.
 */
internal val deleteIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, "Delete model", Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error)
}

internal val clearButtonText: @Composable RowScope.() -> Unit = { Text("Clear") }

internal val setUpButtonText: @Composable RowScope.() -> Unit = { Text("Set up") }

internal val saveButtonText: @Composable RowScope.() -> Unit = { Text("Save") }

/**
 * This val and addDialogCancelButtonText show the same word but are separate, so either dialog's
 * label can change on its own.
 */
internal val dismissCancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val hfTokenLabel: @Composable () -> Unit = { Text("HuggingFace Access Token") }

/**
 * The hf_… hint only shows the expected token prefix; nothing here checks it.
 */
internal val accessTokenLabel: @Composable () -> Unit = { Text("Access token (hf_…)") }

internal val addButtonText: @Composable RowScope.() -> Unit = { Text("Add") }

internal val addDialogCancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val addCustomModelTitle: @Composable () -> Unit = { Text("Add Custom Model") }

internal val displayNameLabel: @Composable () -> Unit = { Text("Display name") }

/**
 * The example file name and the optional note below are label text only and are not enforced here.
 */
internal val fileNameLabel: @Composable () -> Unit = { Text("File name (e.g. my-model.task)") }

internal val downloadUrlLabel: @Composable () -> Unit = { Text("Download URL (optional)") }
