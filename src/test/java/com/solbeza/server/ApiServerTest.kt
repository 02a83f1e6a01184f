/*
 * Starts the app's ApiServer on a free port before each test and stops it after, then calls it
 * over HTTP with OkHttp. The engine stubs echo the prompt, so a completion's content equals the
 * prompt the server built from the request, and the tests compare it with the Gemma template for
 * one fixed chat. The tests cover the health check, the model list, error types, three completion
 * paths, event-stream output with usage, the refusal of concurrent generations, and a start error
 * on a busy port.
 */
package com.solbeza.server

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.solbeza.AppDependencies
import com.solbeza.data.ModelRepository
import com.solbeza.ui.MainViewModel
import com.solbeza.ui.ServerStatus
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The OpenAI-compatible API of the app's own ApiServer and LlmManager, over HTTP on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class ApiServerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Binding port 0 picks a port that is free at that moment; the socket is closed again before
     * the server takes the port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val http = OkHttpClient()
    /**
     * The closing brace is left off, so a test can append fields such as "stream" and then close
     * the object with "}".
     */
    private val chat = """{"model":"m","messages":[{"role":"system","content":"Be brief."},{"role":"user","content":"Hello there"}]"""
    /**
     * The system text is joined to the user text by a blank line inside the single user turn.
     */
    private val gemmaPrompt = "<start_of_turn>user\nBe brief.\n\nHello there<end_of_turn>\n<start_of_turn>model\n"

    @Before
    fun start() = AppDependencies.apiServer.start(port)

    @After
    fun stop() = AppDependencies.apiServer.stop()

    /**
     * The file is exactly 1 MiB, the smallest size the manager loads, and the repository entry
     * supplies the id gemma3-1b-it.
     */
    private fun loadGemma() = runBlocking {
        val file = File(app.filesDir, "gemma.task").apply { writeBytes(ByteArray(1_048_576)) }
        AppDependencies.llmManager.loadModel(ModelRepository.findById("gemma3-1b-it")!!, file.path).getOrThrow()
    }

    private fun call(path: String, body: String? = null): Response = http.newCall(
        Request.Builder().url("http://127.0.0.1:$port$path")
            .apply { if (body != null) post(body.toRequestBody("application/json".toMediaType())) }.build(),
    ).execute()

    private fun json(response: Response) = Json.parseToJsonElement(response.body!!.string())

    /**
     * Int keys index arrays and String keys look up object fields; getValue throws on a missing
     * field. For example, at("choices", 0, "finish_reason") gives "stop", and a JSON null gives
     * null.
     */
    private fun JsonElement.at(vararg path: Any): String? =
        path.fold(this) { node, key -> if (key is Int) node.jsonArray[key] else node.jsonObject.getValue(key as String) }
            .jsonPrimitive.contentOrNull

    private fun ids(response: Response) = json(response).jsonObject.getValue("data").jsonArray.map { it.at("id") }

    @Test
    fun healthModelsAndErrorsBeforeAModelIsLoaded() {
        assertEquals("ok", call("/health").body!!.string())
        // With no model loaded, every repository model is listed; once one is loaded, only that
        // model is listed.
        assertEquals(ModelRepository.models.map { it.id }, ids(call("/v1/models")))

        val bad = call("/v1/chat/completions", "{not json")
        assertEquals(400, bad.code)
        assertEquals("invalid_request_error", json(bad).at("error", "type"))
        // The request is valid JSON, so the 503 comes only from having no model loaded.
        val noModel = call("/v1/chat/completions", "$chat}")
        assertEquals(503, noModel.code)
        assertEquals("model_not_found", json(noModel).at("error", "type"))
    }

    @Test
    fun chatCompletionsAnswerWithTheLoadedModel() {
        loadGemma()
        assertEquals(listOf("gemma3-1b-it"), ids(call("/v1/models")))
        // All three paths answer in the same chat.completion shape.
        for (path in listOf("/v1/chat/completions", "/v1/completions", "/v1/responses")) {
            val response = call(path, "$chat}")
            assertEquals(200, response.code)
            val body = json(response)
            assertEquals("chat.completion", body.at("object"))
            assertEquals(gemmaPrompt, body.at("choices", 0, "message", "content"))
            assertEquals("stop", body.at("choices", 0, "finish_reason"))
            assertTrue(body.at("usage", "total_tokens")!!.toInt() > 0)
        }
    }

    @Test
    fun streamingSendsRoleContentFinishUsageAndDone() {
        loadGemma()
        val response = call("/v1/chat/completions", """$chat,"stream":true,"stream_options":{"include_usage":true}}""")
        assertTrue(response.header("Content-Type")!!.startsWith("text/event-stream"))
        // Events are separated by blank lines, each starting with "data: ", and the stream ends
        // with [DONE].
        val events = response.body!!.string().split("\n\n").filter { it.isNotBlank() }.map { it.removePrefix("data: ") }
        assertEquals("[DONE]", events.last())
        val chunks = events.dropLast(1).map { Json.parseToJsonElement(it) }
        assertEquals("assistant", chunks.first().at("choices", 0, "delta", "role"))
        // The chunks run: the role first, then the content pieces, then a finish chunk and a usage
        // chunk, hence drop(1) and dropLast(2).
        val pieces = chunks.drop(1).dropLast(2).map { it.at("choices", 0, "delta", "content")!! }
        assertTrue(pieces.size > 1)
        assertEquals(gemmaPrompt, pieces.joinToString(""))
        assertEquals("stop", chunks[chunks.size - 2].at("choices", 0, "finish_reason"))
        // completion_tokens equals the number of content pieces: here each streamed piece counts
        // as one token.
        assertEquals("${pieces.size}", chunks.last().at("usage", "completion_tokens"))
    }

    @Test
    fun aSecondGenerationIsRefusedWhileOneRuns() {
        loadGemma()
        // 3,000 words keep the stub generating for at least three seconds.
        val long = """{"model":"m","stream":true,"messages":[{"role":"user","content":"${"word ".repeat(3000)}"}]}"""
        val first = call("/v1/chat/completions", long)
        // Reading stops at the first content chunk, so the generation has started before the next
        // requests.
        while (!first.body!!.source().readUtf8Line()!!.contains("\"content\":\"")) continue // it generates
        val blocking = call("/v1/chat/completions", "$chat}")
        // A blocking request is refused with a 500 status, and the streamed one below carries the
        // same error inside its body.
        assertEquals(500, blocking.code)
        assertEquals("A generation is already in progress", json(blocking).at("error", "message"))
        val streamed = call("/v1/chat/completions", """$chat,"stream":true}""").body!!.string()
        assertTrue(streamed.contains("""{"error":{"message":"A generation is already in progress""""))
        first.close()
    }

    @Test
    fun aBusyPortIsShownAsTheStartError() {
        // The server started before the test is stopped, so the view model starts from a stopped
        // server.
        AppDependencies.apiServer.stop()
        val viewModel = MainViewModel(app)
        // The socket keeps the port bound during startServer, so binding fails with "Address
        // already in use".
        ServerSocket(0).use { viewModel.startServer(it.localPort) }
        assertEquals(ServerStatus.ERROR, viewModel.serverUiState.value.serverStatus)
        assertTrue(viewModel.serverUiState.value.serverError!!.contains("Address already in use"))
        // A failed start launches no service.
        assertNull(shadowOf(app).nextStartedService)
    }
}
