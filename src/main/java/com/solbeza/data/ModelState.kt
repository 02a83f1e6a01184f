/*
 * Immutable snapshot of one model's download status, progress and error, defaulting to not
 * downloaded.
 */
package com.solbeza.data

data class ModelState(
    val info: ModelInfo,
    val downloadStatus: DownloadStatus = DownloadStatus.NOT_DOWNLOADED,
    val downloadProgress: Float = 0f,
    val errorMessage: String? = null
)
