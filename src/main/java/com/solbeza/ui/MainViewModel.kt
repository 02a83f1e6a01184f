/*
 * Holds the UI state for running a local API server, downloading catalog models and loading one
 * into the inference engine. Each piece of state is exposed as a read-only StateFlow backed by a
 * private MutableStateFlow. The server, downloader and LLM manager come from AppDependencies, so
 * they outlive this view model. Download and load work runs in viewModelScope coroutines, and
 * their results are folded back into the per-model map through updateDownloadState. A Hugging Face
 * token is saved in private SharedPreferences and passed to the download manager at construction
 * and whenever it changes.
 */
package com.solbeza.ui

import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solbeza.AppDependencies
import com.solbeza.ServerForegroundService
import com.solbeza.data.DownloadStatus
import com.solbeza.data.ModelInfo
import com.solbeza.data.ModelRepository
import com.solbeza.data.ModelState
import com.solbeza.download.ModelDownloadManager
import com.solbeza.inference.LlmManager
import com.solbeza.server.ApiServer
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private const val TAG = "MainViewModel"

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val llmManager: LlmManager = AppDependencies.llmManager
    private val downloadManager: ModelDownloadManager = AppDependencies.downloadManager
    private val apiServer: ApiServer = AppDependencies.apiServer

    // Server state
    private val _serverUiState = MutableStateFlow(ServerUiState())
    val serverUiState: StateFlow<ServerUiState> = _serverUiState.asStateFlow()

    // Model list states
    private val _modelStates = MutableStateFlow(
        ModelRepository.models.associate { model ->
            model.id to ModelState(
                info = model,
                downloadStatus = if (downloadManager.isDownloaded(model)) DownloadStatus.DOWNLOADED else DownloadStatus.NOT_DOWNLOADED
            )
        }
    )
    /**
     * Keyed by model id and seeded from ModelRepository.models, each entry starting as DOWNLOADED
     * or NOT_DOWNLOADED depending on whether its file is already on disk when the view model is
     * built.
     */
    val modelStates: StateFlow<Map<String, ModelState>> = _modelStates.asStateFlow()

    // Currently loaded model
    private val _modelLoadState = MutableStateFlow(ModelLoadState())
    val modelLoadState: StateFlow<ModelLoadState> = _modelLoadState.asStateFlow()

    private val prefs: SharedPreferences = application.getSharedPreferences(
        "solbeza", android.content.Context.MODE_PRIVATE
    )
    /**
     * True whenever any value, including a blank one, is stored under hf_token.
     */
    private val _hfTokenSaved = MutableStateFlow(prefs.getString("hf_token", null) != null)
    val hfTokenSaved: StateFlow<Boolean> = _hfTokenSaved.asStateFlow()

    init {
        // Restore token on startup
        val saved = prefs.getString("hf_token", null)
        // A missing or blank token is not forwarded, so the download manager is left untouched.
        if (!saved.isNullOrBlank()) {
            downloadManager.setHuggingFaceToken(saved)
        }
    }

    fun setHuggingFaceToken(token: String) {
        downloadManager.setHuggingFaceToken(token)
        // apply() writes asynchronously, so the flag updates before the preference reaches disk.
        prefs.edit().putString("hf_token", token).apply()
        _hfTokenSaved.value = true
    }

    fun clearHuggingFaceToken() {
        downloadManager.clearHuggingFaceToken()
        prefs.edit().remove("hf_token").apply()
        _hfTokenSaved.value = false
    }

    /**
     * Holds the latest job per model id, which lets repeat download requests be ignored and lets
     * cancelDownload and onCleared stop running downloads.
     */
    private val downloadJobs = mutableMapOf<String, Job>()

    fun startServer(port: Int = ApiServer.DEFAULT_PORT) {
        // Only RUNNING short-circuits, so a call made while STARTING or after ERROR tries to start
        // again.
        if (_serverUiState.value.serverStatus == ServerStatus.RUNNING) return

        _serverUiState.update { it.copy(serverStatus = ServerStatus.STARTING, serverError = null) }

        try {
            apiServer.start(port)
            // If no non-loopback IPv4 address is found, the UI shows "unknown" and the server
            // still counts as running.
            val ip = getLocalIpAddress() ?: "unknown"

            _serverUiState.update {
                it.copy(
                    serverStatus = ServerStatus.RUNNING,
                    port = port,
                    localIp = ip,
                )
            }

            // Start foreground service to keep process alive
            val intent = Intent(getApplication(), ServerForegroundService::class.java)
            // The service starts only after the server is up. If this call throws, the catch marks
            // the state ERROR even though apiServer has already started.
            getApplication<Application>().startForegroundService(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start server", e)
            _serverUiState.update {
                it.copy(serverStatus = ServerStatus.ERROR, serverError = e.message)
            }
        }
    }

    fun stopServer() {
        // Runs whatever the current status is and always ends in STOPPED.
        apiServer.stop()
        val intent = Intent(getApplication(), ServerForegroundService::class.java)
        getApplication<Application>().stopService(intent)
        _serverUiState.update { it.copy(serverStatus = ServerStatus.STOPPED) }
    }

    fun downloadModel(modelId: String) {
        val model = ModelRepository.findById(modelId) ?: return
        val existingJob = downloadJobs[modelId]
        // A finished or cancelled job for the same id gets replaced. Only an active one blocks a
        // new download.
        if (existingJob?.isActive == true) return

        val job = viewModelScope.launch {
            updateDownloadState(modelId) {
                it.copy(downloadStatus = DownloadStatus.DOWNLOADING, downloadProgress = 0f, errorMessage = null)
            }

            // The progress callback rewrites this model's entry on each report. The call's result
            // is handled through onSuccess and onFailure rather than by catching a thrown
            // exception.
            downloadManager.downloadModel(model) { progress ->
                updateDownloadState(modelId) { state ->
                    state.copy(downloadProgress = progress)
                }
            }.onSuccess {
                updateDownloadState(modelId) {
                    it.copy(downloadStatus = DownloadStatus.DOWNLOADED, downloadProgress = 1f)
                }
            }.onFailure { e ->
                Log.e(TAG, "Download failed for $modelId", e)
                updateDownloadState(modelId) {
                    it.copy(downloadStatus = DownloadStatus.ERROR, errorMessage = e.message)
                }
            }
        }

        downloadJobs[modelId] = job
    }

    fun cancelDownload(modelId: String) {
        // The state is reset right away, without waiting for the cancelled coroutine to finish.
        downloadJobs[modelId]?.cancel()
        downloadJobs.remove(modelId)
        updateDownloadState(modelId) {
            it.copy(downloadStatus = DownloadStatus.NOT_DOWNLOADED, downloadProgress = 0f)
        }
    }

    fun deleteModel(modelId: String) {
        val model = ModelRepository.findById(modelId) ?: return
        // Deleting the loaded model is refused silently, with no state change.
        if (_modelLoadState.value.loadedModelId == modelId) return // Don't delete loaded model

        downloadManager.deleteModel(model)
        updateDownloadState(modelId) {
            it.copy(downloadStatus = DownloadStatus.NOT_DOWNLOADED)
        }
    }

    fun loadModel(modelId: String) {
        val model = ModelRepository.findById(modelId) ?: return
        // Only models whose file is already on disk can be loaded. Otherwise the call returns and
        // nothing changes.
        if (!downloadManager.isDownloaded(model)) return

        _modelLoadState.update {
            it.copy(status = ModelLoadStatus.LOADING, error = null)
        }
        // Clears any earlier load error shown on this model's row before trying again.
        updateDownloadState(modelId) { it.copy(errorMessage = null) }

        viewModelScope.launch {
            val modelPath = downloadManager.modelFilePath(model)
            // On success, the loaded id switches to this model. On failure, loadedModelId keeps
            // its earlier value, and the error is shown both in the load state and on this model's
            // row.
            llmManager.loadModel(model, modelPath)
                .onSuccess {
                    _modelLoadState.update {
                        it.copy(status = ModelLoadStatus.READY, loadedModelId = modelId)
                    }
                }.onFailure { e ->
                    Log.e(TAG, "Failed to load model $modelId", e)
                    _modelLoadState.update {
                        it.copy(status = ModelLoadStatus.ERROR, error = e.message)
                    }
                    updateDownloadState(modelId) { it.copy(errorMessage = e.message) }
                }
        }
    }

    fun unloadModel() {
        viewModelScope.launch {
            // The state becomes IDLE only after unloadModel returns.
            llmManager.unloadModel()
            _modelLoadState.update {
                it.copy(status = ModelLoadStatus.IDLE, loadedModelId = null)
            }
        }
    }

    fun addCustomModel(name: String, fileName: String, downloadUrl: String) {
        // The id comes from the millisecond clock, so two calls in the same millisecond produce
        // the same id, and the second entry replaces the first in the map.
        val id = "custom-${System.currentTimeMillis()}"
        val model = ModelInfo(
            id = id,
            name = name,
            description = "Custom model",
            downloadUrl = downloadUrl,
            sizeBytes = 0,
            fileName = fileName,
        )
        ModelRepository.addCustomModel(model)
        _modelStates.update { states ->
            states + (id to ModelState(info = model, downloadStatus = DownloadStatus.NOT_DOWNLOADED))
        }
    }

    private fun updateDownloadState(modelId: String, transform: (ModelState) -> ModelState) {
        _modelStates.update { states ->
            val current = states[modelId] ?: return@update states
            // Map + builds a new map, so the StateFlow sees a changed value and emits it.
            states + (modelId to transform(current))
        }
    }

    private fun getLocalIpAddress(): String? {
        return try {
            // Picks the first non-loopback IPv4 address in interface enumeration order. Any
            // exception during enumeration yields null.
            NetworkInterface.getNetworkInterfaces().asSequence()
                .flatMap { it.inetAddresses.asSequence() }
                .filterIsInstance<Inet4Address>()
                .firstOrNull { !it.isLoopbackAddress }
                ?.hostAddress
        } catch (e: Exception) {
            null
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Only downloads are cancelled here. The server, the foreground service and the loaded
        // model are not touched.
        downloadJobs.values.forEach { it.cancel() }
    }
}
