package com.solbeza

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solbeza.data.ModelRepository
import java.io.File
import java.net.ConnectException
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app as a person uses it: MainActivity on the app's own start, tapped through its screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1800dp")
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val web = MockWebServer()
    private val modelsDir get() = File(app.filesDir, "models").apply { mkdirs() }

    @After
    fun stop() {
        AppDependencies.apiServer.stop()
        web.shutdown()
    }

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    private fun waitFor(text: String): SemanticsNodeInteraction {
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodesWithText(text, substring = true)[0]
    }

    private fun addCustomModel(name: String, fileName: String, url: String) {
        rule.onNodeWithContentDescription("Add custom model URL").performClick()
        rule.onNodeWithText("Display name").performTextInput(name)
        rule.onNodeWithText("File name (e.g. my-model.task)").performTextInput(fileName)
        rule.onNodeWithText("Download URL (optional)").performTextInput(url)
        rule.onNodeWithText("Add").performClick()
        waitFor(name)
    }

    private fun model(size: Int) = MockResponse().setBody(Buffer().write(ByteArray(size)))

    @Test
    fun opensOnModelsWithTheCatalogueAndOpensModelPages() {
        File(modelsDir, ModelRepository.models[1].fileName).writeText("already here")
        launch()
        rule.onNodeWithText("Server").assertExists()
        waitFor("Download .task model files")
        ModelRepository.models.forEach { rule.onNodeWithText(it.name).assertExists() }
        assertEquals(2, rule.onAllNodesWithText("· Not downloaded", substring = true).fetchSemanticsNodes().size)
        waitFor("· Downloaded")

        rule.onAllNodesWithContentDescription("Open model page")[0].performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(ModelRepository.models[0].pageUrl, intent.dataString)
    }

    @Test
    fun customModelDownloadsLoadsUnloadsAndDeletes() {
        web.enqueue(model(1_500_000))
        launch()
        addCustomModel("Tiny", "tiny.task", web.url("/tiny.task").toString())
        rule.onAllNodesWithText("Download").onLast().performClick()
        waitFor("· Downloaded")
        assertEquals(1_500_000, File(modelsDir, "tiny.task").length())

        rule.onNodeWithText("Load").performClick()
        waitFor("· Loaded")
        assertTrue(AppDependencies.llmManager.loadedModelId!!.startsWith("custom-"))
        rule.onNodeWithContentDescription("Delete model").assertDoesNotExist()
        rule.onNodeWithText("Unload").performClick()
        waitFor("· Downloaded")
        assertFalse(AppDependencies.llmManager.isModelLoaded)

        rule.onNodeWithContentDescription("Delete model").performClick()
        waitFor("Size unknown · Not downloaded")
        assertFalse(File(modelsDir, "tiny.task").exists())
    }

    @Test
    fun failedDownloadsShowTheirMessageAndCancelStopsADownload() {
        web.enqueue(MockResponse().setResponseCode(403))
        web.enqueue(model(5_000_000).throttleBody(64 * 1024, 1, TimeUnit.SECONDS))
        launch()
        addCustomModel("Gated", "gated.task", web.url("/gated.task").toString())
        rule.onAllNodesWithText("Download").onLast().performClick()
        waitFor("Access denied (HTTP 403)")
        rule.onAllNodesWithText("Download").onLast().performClick()
        waitFor("Cancel").performClick()
        waitFor("Size unknown · Not downloaded")
        addCustomModel("No URL", "none.task", "")
        rule.onAllNodesWithText("Download").onLast().performClick()
        waitFor("has no download URL")
    }

    @Test
    fun tokenIsSentRestoredAtTheNextStartAndCleared() {
        repeat(3) { web.enqueue(MockResponse().setResponseCode(404)) }
        val firstRun = launch()
        rule.onNodeWithText("Set up").performClick()
        rule.onNodeWithText("Access token (hf_…)").performTextInput("hf_secret")
        rule.onNodeWithText("Save").performClick()
        waitFor("Token saved")
        addCustomModel("Gated", "gated.task", web.url("/gated.task").toString())
        rule.onAllNodesWithText("Download").onLast().performClick()
        waitFor("Model file not found (HTTP 404)")
        assertEquals("Bearer hf_secret", web.takeRequest().getHeader("Authorization"))

        firstRun.close()
        AppDependencies.init(app) // the app's next start: new managers, no token in memory
        launch()
        waitFor("Token saved")
        addCustomModel("Gated again", "gated.task", web.url("/gated.task").toString())
        rule.onAllNodesWithText("Download").onLast().performClick()
        waitFor("Model file not found (HTTP 404)")
        assertEquals("Bearer hf_secret", web.takeRequest().getHeader("Authorization"))

        rule.onNodeWithText("Clear").performClick()
        waitFor("Needed for gated models")
        rule.onAllNodesWithText("Download").onLast().performClick()
        rule.waitUntil(10_000) { web.requestCount == 3 }
        assertNull(web.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun loadPicksTheEngineAndRefusesATruncatedFile() {
        val (task, _, litertlm) = ModelRepository.models
        File(modelsDir, task.fileName).writeText("too small")
        File(modelsDir, litertlm.fileName).writeBytes(ByteArray(1_048_576))
        launch()
        rule.onAllNodesWithText("Load")[0].performClick()
        waitFor("Model file is corrupted or incomplete")
        assertNull(AppDependencies.llmManager.loadedModelId)
        rule.onAllNodesWithText("Load")[1].performClick()
        waitFor("· Loaded")
        assertEquals(litertlm.id, AppDependencies.llmManager.loadedModelId)
    }

    @Test
    fun serverTabStartsTheServerAndItsServiceThenStops() {
        val port = ServerSocket(0).use { it.localPort }
        launch()
        rule.onNodeWithText("Server").performClick()
        waitFor("Server stopped")
        rule.onNodeWithText("1234").performTextReplacement("$port")
        rule.onNodeWithText("Start", substring = true).performClick()
        waitFor("Server running")
        waitFor(":$port")
        assertEquals("ok", URL("http://127.0.0.1:$port/health").readText())

        val started = shadowOf(app).nextStartedService
        assertEquals(ServerForegroundService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(ServerForegroundService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.notification_title), notification.extras.getString("android.title"))
        assertEquals(app.getString(R.string.notification_text), notification.extras.getString("android.text"))

        rule.onNodeWithText("Stop", substring = true).performClick()
        waitFor("Server stopped")
        assertEquals(ServerForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertThrows(ConnectException::class.java) { URL("http://127.0.0.1:$port/health").readText() }
    }
}
