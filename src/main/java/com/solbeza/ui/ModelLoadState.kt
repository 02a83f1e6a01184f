/*
 * Holds the model load status, the id of the loaded model and any error message.
 */
package com.solbeza.ui

data class ModelLoadState(
    val status: ModelLoadStatus = ModelLoadStatus.IDLE,
    val loadedModelId: String? = null,
    val error: String? = null,
)
