package com.solbeza.data

/**
 * A model file that can be downloaded and loaded. [pageUrl] is the web page that the card's info
 * icon opens; a custom model has none, so its card shows no info icon.
 */
data class ModelInfo(
    val id: String,
    val name: String,
    val description: String,
    val downloadUrl: String,
    val sizeBytes: Long,
    val fileName: String,
    val backend: InferenceBackend = InferenceBackend.CPU,
    val pageUrl: String = "",
)
