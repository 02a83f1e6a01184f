package com.solbeza

import android.content.Context
import com.solbeza.download.ModelDownloadManager
import com.solbeza.inference.LlmManager
import com.solbeza.server.ApiServer

/**
 * The app's one LlmManager, ModelDownloadManager and ApiServer. [SolbeZaApplication] sets them up
 * when the process starts, so the loaded model and the server outlive any activity.
 */
object AppDependencies {
    lateinit var llmManager: LlmManager
        private set
    lateinit var downloadManager: ModelDownloadManager
        private set
    lateinit var apiServer: ApiServer
        private set

    fun init(context: Context) {
        llmManager = LlmManager(context)
        downloadManager = ModelDownloadManager(context)
        apiServer = ApiServer(llmManager)
    }
}
