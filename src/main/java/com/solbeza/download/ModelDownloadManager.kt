package com.solbeza.download

import android.content.Context
import android.util.Log
import com.solbeza.data.ModelInfo
import java.io.File
import java.io.IOException
import java.net.ProtocolException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

private const val TAG = "ModelDownloadManager"

private const val MODELS_DIR = "models"

private const val BUFFER_SIZE = 65_536

/**
 * Model download manager.
 *
 * - Files are written to a private app directory (`filesDir/models/`).
 * - No model data is sent externally.
 */
class ModelDownloadManager(private val context: Context) {

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.MINUTES)
        .followRedirects(true)
        .build()

    // HuggingFace access token for gated/authenticated downloads.
    // Set via [setHuggingFaceToken]; held in memory only.
    @Volatile
    private var hfAuthHeader: String? = null

    /**
     * Store a HuggingFace access token in memory.
     * Sent with every model download while set.
     * Token is cleared when the app process dies.
     */
    fun setHuggingFaceToken(token: String) {
        // The full header value is stored, so callers pass the bare token without a "Bearer "
        // prefix.
        hfAuthHeader = "Bearer $token"
        Log.i(TAG, "HuggingFace token set")
    }

    fun clearHuggingFaceToken() {
        hfAuthHeader = null
        Log.i(TAG, "HuggingFace token cleared")
    }

    fun hasHuggingFaceToken(): Boolean = hfAuthHeader != null

    /**
     * Every access recreates the directory if it is missing. listFiles returns null when it cannot
     * be read, which yields an empty list or 0 bytes.
     */
    private val modelsDir: File get() = File(context.filesDir, MODELS_DIR).also { it.mkdirs() }

    /** Returns true if the model file already exists on disk. */
    fun isDownloaded(model: ModelInfo): Boolean = modelFile(model).exists()

    /** Returns the expected local path of a model file. */
    fun modelFile(model: ModelInfo): File = File(modelsDir, model.fileName)

    /** Returns the absolute path string of a model file. */
    fun modelFilePath(model: ModelInfo): String = modelFile(model).absolutePath

    /** List all model files currently on disk. */
    fun listDownloadedModels(): List<String> =
        modelsDir.listFiles()?.map { it.name } ?: emptyList()

    /** Returns total bytes used by downloaded models. */
    fun usedStorageBytes(): Long =
        modelsDir.listFiles()?.sumOf { it.length() } ?: 0L

    /**
     * Download a model from its [ModelInfo.downloadUrl].
     *
     * @param model  The model to download.
     * @param onProgress  Called with a [0f..1f] fraction as bytes arrive.
     * @return A [Result] containing the local [File] on success.
     */
    suspend fun downloadModel(
        model: ModelInfo,
        onProgress: (Float) -> Unit = {},
    ): Result<File> = withContext(Dispatchers.IO) {
        // Any exception, including a failed require, is returned as Result.failure rather than
        // thrown to the caller.
        runCatching {
            require(model.downloadUrl.isNotBlank()) {
                "Model '${model.id}' has no download URL. Download the .task file manually and place it in the app's models directory."
            }

            val target = modelFile(model)
            // The body is streamed into this temp file and renamed to the target only after every
            // check passes, so isDownloaded never sees a partial file. Deleting first clears
            // leftovers from an earlier failed attempt.
            val tmpFile = File(modelsDir, "${model.fileName}.download.tmp")
            tmpFile.delete()
            Log.i(TAG, "Downloading ${model.id} from ${model.downloadUrl}")

            val requestBuilder = Request.Builder()
                .url(model.downloadUrl)
                .header("User-Agent", "SolbeZa/1.0 Android")
            // Add Authorization header if a token is configured
            hfAuthHeader?.let { requestBuilder.header("Authorization", it) }
            val request = requestBuilder.build()

            val response = httpClient.newCall(request).execute()
            // A failed response is closed at once; the checks below read only its code.
            if (!response.isSuccessful) response.close()
            // These codes are checked before isSuccessful so they get specific messages. Redirects
            // are already followed, so this is the final response's code.
            when (response.code) {
                401 -> throw IOException(
                    "Unauthorised (HTTP 401). Set a HuggingFace access token in the Models screen."
                )
                403 -> throw IOException(
                    "Access denied (HTTP 403). Accept the model license on the HuggingFace model page, " +
                    "then try again. A valid access token is also required."
                )
                404 -> throw IOException(
                    "Model file not found (HTTP 404). The file may have moved — check the info page."
                )
            }
            if (!response.isSuccessful) {
                throw IOException("Download failed: HTTP ${response.code}.")
            }

            val body = response.body
                ?: throw IOException("Empty response body for ${model.downloadUrl}")

            // contentLength is -1 when the server does not announce a length. Then no progress is
            // reported and the truncation check below is skipped.
            val totalBytes = body.contentLength()
            var downloadedBytes = 0L

            try {
                body.byteStream().use { input ->
                    tmpFile.outputStream().use { output ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        var read: Int
                        while (input.read(buffer).also { read = it } != -1) {
                            // Cancellation is checked once per buffer of up to 64 KiB, and the partial
                            // temp file is removed.
                            if (!isActive) {
                                tmpFile.delete()
                                throw IOException("Download cancelled")
                            }
                            output.write(buffer, 0, read)
                            downloadedBytes += read
                            if (totalBytes > 0) {
                                // For example, 50 MiB read of 200 MiB gives 0.25. The clamp keeps the
                                // value at 1f if more bytes arrive than announced.
                                onProgress((downloadedBytes.toFloat() / totalBytes).coerceIn(0f, 1f))
                            }
                        }
                    }
                }
            } catch (e: ProtocolException) {
                // OkHttp ends a body shorter than its Content-Length with this; the check below
                // reports it as truncated.
                Log.w(TAG, "Body ended early: ${e.message}")
            }

            // Verify the body was not truncated against the announced content length
            if (totalBytes > 0 && downloadedBytes < totalBytes) {
                tmpFile.delete()
                throw IOException("Download truncated: expected $totalBytes, got $downloadedBytes bytes.")
            }

            // Detect Git LFS pointers or HTML error pages that were saved instead of the real model.
            // Bail out if file <1MB and content looks non-binary.
            if (downloadedBytes < 1_048_576L) {  // <1MB is suspicious
                // Reading the whole file is bounded here because it is under 1 MiB (1024 * 1024
                // bytes). Only the first 256 bytes are decoded for the marker checks.
                val firstBytes = tmpFile.readBytes().take(256).toByteArray().toString(Charsets.UTF_8)
                if (firstBytes.contains("version https://git-lfs.github.com/spec/v1")) {
                    tmpFile.delete()
                    throw IOException("Downloaded an LFS pointer instead of the actual model. This usually happens if the URL is incorrect or authentication failed.")
                }
                // Check for common HTML markers
                if (firstBytes.contains("<!DOCTYPE html>") || firstBytes.contains("<html")) {
                    tmpFile.delete()
                    throw IOException("Downloaded an HTML page instead of the model. Check your HuggingFace token and license status.")
                }
            }

            // Finalise
            if (!tmpFile.renameTo(target)) {
                tmpFile.delete()
                throw IOException("Failed to finalise download for ${model.id}")
            }
            // Integer division, so a model under 1 MiB logs as 0 MB.
            Log.i(TAG, "Download complete: ${model.id} (${downloadedBytes / (1024 * 1024)} MB)")
            target
        }
    }

    /**
     * Delete a downloaded model.
     */
    fun deleteModel(model: ModelInfo): Boolean {
        val file = modelFile(model)
        val deleted = file.delete()
        // Also clean up any partial download temp
        File(modelsDir, "${model.fileName}.download.tmp").delete()
        if (deleted) Log.i(TAG, "Deleted model: ${model.id}")
        // The result reflects only the model file, not the temp file.
        return deleted
    }

    /**
     * Import a model .task file from a local file, copying it to the app's models directory.
     *
     * @param sourceFile  The local file to import.
     * @param targetFileName  The filename to use in the app's models directory.
     * @param onProgress  Called with a [0f..1f] fraction as bytes arrive.
     * @return A [Result] containing the imported [File] on success.
     */
    suspend fun importModelFile(
        sourceFile: File,
        targetFileName: String,
        onProgress: (Float) -> Unit = {},
    ): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            require(sourceFile.exists()) { "Source file does not exist: ${sourceFile.path}" }
            // The copy writes straight to this name without a temp file, overwriting any existing
            // file of the same name. A copy that fails midway deletes the partial file.
            val target = File(modelsDir, targetFileName)
            // A zero-length source produces no progress calls. For 400 bytes copied of 1600,
            // progress is 0.25.
            val totalBytes = sourceFile.length().toFloat()
            var copiedBytes = 0L

            try {
                sourceFile.inputStream().use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        var read: Int
                        while (input.read(buffer).also { read = it } != -1) {
                            output.write(buffer, 0, read)
                            copiedBytes += read
                            if (totalBytes > 0) {
                                onProgress(copiedBytes / totalBytes)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                target.delete()
                throw e
            }
            target
        }
    }
}
