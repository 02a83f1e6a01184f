/*
 * Runs the shared download manager from AppDependencies against a local MockWebServer and real
 * files in the app's directories. The first test feeds it failing downloads and checks that each
 * one gives its own message and leaves no listed model. The second imports a file, then checks the
 * copy's path, the import progress, the listed models and the storage used, and sets and clears
 * the Hugging Face token.
 */
package com.solbeza.download

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.solbeza.AppDependencies
import com.solbeza.data.ModelInfo
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelDownloadManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = AppDependencies.downloadManager
    /**
     * One mock server per test instance, shut down after each test.
     */
    private val web = MockWebServer()

    @After
    fun stop() = web.shutdown()

    /**
     * Only the URL changes between calls, so the server's answer alone decides each case.
     */
    private fun model(url: String) = ModelInfo("m", "M", "", url, 0, "m.task")

    @Test
    fun eachFailureHasItsMessageAndLeavesNoFile() = runBlocking {
        // Each response is paired with the start of the message it must give: three refused
        // statuses, a server error, an HTML sign-in page and a Git LFS pointer served as the file,
        // and 200,000 zero bytes whose connection drops partway through the body.
        val cases = listOf(
            MockResponse().setResponseCode(401) to "Unauthorised (HTTP 401)",
            MockResponse().setResponseCode(403) to "Access denied (HTTP 403)",
            MockResponse().setResponseCode(404) to "Model file not found (HTTP 404)",
            MockResponse().setResponseCode(500) to "Download failed: HTTP 500.",
            MockResponse().setBody("<!DOCTYPE html><html><body>Sign in</body></html>") to "Downloaded an HTML page",
            MockResponse().setBody("version https://git-lfs.github.com/spec/v1\noid sha256:0\n") to "Downloaded an LFS pointer",
            MockResponse().setBody(Buffer().write(ByteArray(200_000)))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) to "Download truncated: expected 200000",
        )
        // Each response is queued just before its download, so the n-th download gets the n-th
        // response.
        for ((response, message) in cases) {
            web.enqueue(response)
            val error = manager.downloadModel(model(web.url("/m.task").toString())).exceptionOrNull()
            // startsWith lets the manager add detail after the fixed start; the assertion text
            // shows the actual message if it differs.
            assertTrue("$message: ${error?.message}", error!!.message!!.startsWith(message))
            // An empty list after every case shows that no rejected or partial file is left among
            // the models.
            assertEquals(emptyList<String>(), manager.listDownloadedModels())
        }
        // An empty URL fails without any request, since nothing is queued for it.
        val noUrl = manager.downloadModel(model("")).exceptionOrNull()
        assertTrue(noUrl!!.message!!.contains("has no download URL"))
    }

    @Test
    fun importListStorageAndToken() = runBlocking {
        val source = File(app.cacheDir, "picked.bin").apply { writeBytes(ByteArray(150_000)) }
        val progress = mutableListOf<Float>()
        val imported = manager.importModelFile(source, "imported.task") { progress += it }.getOrThrow()
        assertEquals(File(app.filesDir, "models/imported.task"), imported)
        // The fractions fit a copy in 65,536-byte chunks: 65,536 / 150,000 ≈ 0.437, 131,072 /
        // 150,000 ≈ 0.874, and the last 18,928 bytes bring it to 1.
        assertEquals(listOf(65_536 / 150_000f, 131_072 / 150_000f, 1f), progress)
        // A missing source comes back as a failed Result rather than a thrown exception.
        assertTrue(manager.importModelFile(File(app.cacheDir, "missing"), "x.task").isFailure)
        assertEquals(listOf("imported.task"), manager.listDownloadedModels())
        // The failed import added nothing, so storage is exactly the one imported file's 150,000
        // bytes.
        assertEquals(150_000L, manager.usedStorageBytes())

        assertFalse(manager.hasHuggingFaceToken())
        manager.setHuggingFaceToken("hf_x")
        assertTrue(manager.hasHuggingFaceToken())
        manager.clearHuggingFaceToken()
        assertFalse(manager.hasHuggingFaceToken())
    }
}
