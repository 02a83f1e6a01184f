package com.solbeza.data

/**
 * NOT_DOWNLOADED is the default status of a fresh ModelState.
 */
enum class DownloadStatus { NOT_DOWNLOADED, DOWNLOADING, DOWNLOADED, ERROR }
