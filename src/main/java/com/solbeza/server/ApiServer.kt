/*
 * Runs an embedded Ktor CIO HTTP server with OpenAI-style endpoints and hands chat requests to an
 * LlmManager. start builds the engine once and keeps it in the engine field until stop clears it,
 * and isRunning reads that field. All three POST routes go through handleChatRequest. It parses
 * the body, refuses the request when no model is loaded, and formats a prompt with
 * PromptFormatter. It then either streams tokens as server-sent events or collects them into one
 * JSON reply. StatusPages turns any exception that escapes a route into a 500 JSON error.
 */
package com.solbeza.server

import android.util.Log
import com.solbeza.inference.LlmManager
import com.solbeza.inference.PromptFormatter
import com.solbeza.data.ModelRepository
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.catch
import kotlinx.serialization.json.Json

class ApiServer(private val llmManager: LlmManager) {

    /**
     * Null means not running. start returns early while it is set, so a second start call keeps
     * the first port even if it asks for another.
     */
    private var engine: ApplicationEngine? = null
    /**
     * This keeps the last requested port after stop, so getPort still reports it once the server
     * is down.
     */
    private var port: Int = DEFAULT_PORT

    fun start(port: Int = DEFAULT_PORT) {
        if (engine != null) return
        this.port = port
        engine = try {
            embeddedServer(CIO, port = port, host = "0.0.0.0") {
                configureServer()
            }.start(wait = false)
        } catch (e: CancellationException) {
            // CIO reports a failed bind, such as a port in use, as a cancellation caused by it.
            throw e.cause ?: e
        }
        Log.i("ApiServer", "Server started on port $port")
    }

    fun stop() {
        // The engine is given 1000 ms of grace period and a 2000 ms timeout. When nothing was
        // started, this call is skipped, but the field is still cleared and the stop message is
        // still logged.
        engine?.stop(1000, 2000)
        engine = null
        Log.i("ApiServer", "Server stopped")
    }

    fun isRunning(): Boolean = engine != null
    fun getPort(): Int = port

    private fun Application.configureServer() {
        install(ContentNegotiation) {
            json(Json {
                // ignoreUnknownKeys lets clients send fields the request classes do not declare
                // without failing receive. encodeDefaults writes fields that still hold their
                // default values into responses.
                ignoreUnknownKeys = true
                encodeDefaults = true
            })
        }

        install(StatusPages) {
            // This catches every Throwable thrown by a route, including generation failures in the
            // non-streaming path. The exception's own message is sent back to the client.
            exception<Throwable> { call, cause ->
                Log.e("ApiServer", "Unhandled error", cause)
                call.respond(
                    HttpStatusCode.InternalServerError,
                    ErrorResponse(ErrorDetail(cause.message ?: "Internal server error"))
                )
            }
        }

        routing {
            get("/health") {
                call.respondText("ok")
            }

            get("/v1/models") {
                val modelId = llmManager.loadedModelId
                // When a model is loaded, only that model is listed. Otherwise every entry in
                // ModelRepository.models is listed. created is always the current time in seconds,
                // not when the model was made.
                val models = if (modelId != null) {
                    listOf(ModelObject(id = modelId, created = System.currentTimeMillis() / 1000))
                } else {
                    ModelRepository.models.map { modelInfo ->
                        ModelObject(id = modelInfo.id, created = System.currentTimeMillis() / 1000)
                    }
                }
                call.respond(ModelsResponse(data = models))
            }

            post("/v1/chat/completions") {
                handleChatRequest(call)
            }

            post("/v1/completions") {
                // Treated as a chat request
                handleChatRequest(call)
            }

            post("/v1/responses") {
                // Treated as a chat request
                handleChatRequest(call)
            }
        }
    }

    private suspend fun handleChatRequest(call: ApplicationCall) {
        // A body that does not deserialize gets a 400 that includes the parser's message. The
        // return stops any further handling.
        val request = try {
            call.receive<ChatCompletionRequest>()
        } catch (e: Exception) {
            call.respond(
                HttpStatusCode.BadRequest,
                ErrorResponse(ErrorDetail("Invalid request body: ${e.message}", "invalid_request_error"))
            )
            return
        }

        // This check runs after parsing, so a malformed body gets a 400 even when no model is
        // loaded.
        if (!llmManager.isModelLoaded) {
            call.respond(
                HttpStatusCode.ServiceUnavailable,
                ErrorResponse(
                    ErrorDetail(
                        "No model is currently loaded. Use the SolbeZa app to load a model.",
                        "model_not_found"
                    )
                )
            )
            return
        }

        val chatMessages = request.messages.map { msg ->
            PromptFormatter.ChatMessage(msg.role, msg.content)
        }

        // The loaded model's id wins over the client's model field, so the prompt format follows
        // the model that is actually running. request.model is used only when loadedModelId is
        // null.
        val prompt = PromptFormatter.format(
            chatMessages,
            llmManager.loadedModelId ?: request.model
        )

        // One id and one timestamp are shared by every chunk or reply built for this request.
        val completionId = "chatcmpl-${UUID.randomUUID()}"
        val created = System.currentTimeMillis() / 1000

        if (request.stream) {
            handleStreamingResponse(call, request, prompt, chatMessages, completionId, created)
        } else {
            handleBlockingResponse(call, request, prompt, chatMessages, completionId, created)
        }
    }

    private suspend fun handleStreamingResponse(
        call: ApplicationCall,
        request: ChatCompletionRequest,
        prompt: String,
        rawMessages: List<PromptFormatter.ChatMessage>,
        completionId: String,
        created: Long
    ) {
        // These headers must be appended before respondTextWriter starts the body.
        // X-Accel-Buffering: no asks buffering proxies to pass events through at once.
        call.response.headers.append(HttpHeaders.ContentType, "text/event-stream; charset=utf-8")
        call.response.headers.append(HttpHeaders.CacheControl, "no-cache")
        call.response.headers.append(HttpHeaders.Connection, "keep-alive")
        call.response.headers.append("X-Accel-Buffering", "no")

        // This is a separate encoder with encodeDefaults set, so default-valued fields such as
        // empty deltas still appear in each chunk.
        val json = Json { encodeDefaults = true }

        call.respondTextWriter(ContentType.Text.EventStream) {
            // Send initial role delta
            val roleChunk = ChatCompletionChunk(
                id = completionId,
                created = created,
                model = request.model,
                choices = listOf(
                    ChunkChoice(
                        index = 0,
                        delta = Delta(role = "assistant")
                    )
                )
            )
            // Each server-sent event is "data: <json>" followed by a blank line. Flushing after
            // each event lets the client see output as it is produced.
            write("data: ${json.encodeToString(ChatCompletionChunk.serializer(), roleChunk)}\n\n")
            flush()

            // Stream content tokens
            var tokenCount = 0
            // catch handles the error by writing an error event, and the flow then completes
            // normally. So the finish chunk and [DONE] are still sent after a failure. tokenCount
            // counts flow emissions, not model tokens.
            llmManager.generateFlow(prompt, rawMessages)
                .catch { e ->
                    Log.e("ApiServer", "Generation error", e)
                    val errorChunk = ErrorResponse(ErrorDetail(e.message ?: "Generation failed"))
                    write("data: ${json.encodeToString(ErrorResponse.serializer(), errorChunk)}\n\n")
                    flush()
                }
                .collect { token ->
                    tokenCount++
                    val chunk = ChatCompletionChunk(
                        id = completionId,
                        created = created,
                        model = request.model,
                        choices = listOf(
                            ChunkChoice(
                                index = 0,
                                delta = Delta(content = token)
                            )
                        )
                    )
                    write("data: ${json.encodeToString(ChatCompletionChunk.serializer(), chunk)}\n\n")
                    flush()
                }

            // Send finish reason
            val finishChunk = ChatCompletionChunk(
                id = completionId,
                created = created,
                model = request.model,
                choices = listOf(
                    ChunkChoice(
                        index = 0,
                        delta = Delta(),
                        finishReason = "stop"
                    )
                )
            )
            // This event is not flushed here. The flush after [DONE] sends it together with the
            // optional usage chunk.
            write("data: ${json.encodeToString(ChatCompletionChunk.serializer(), finishChunk)}\n\n")

            // Optional usage chunk
            if (request.streamOptions?.includeUsage == true) {
                // The prompt size is estimated as characters divided by 4, with a minimum of 1. A
                // 10-character prompt gives 2, and a 3-character prompt gives 0, which is raised
                // to 1.
                val promptTokens = (prompt.length / 4).coerceAtLeast(1)
                val usageChunk = ChatCompletionChunk(
                    id = completionId,
                    created = created,
                    model = request.model,
                    choices = emptyList(),
                    usage = Usage(
                        promptTokens = promptTokens,
                        completionTokens = tokenCount,
                        totalTokens = tokenCount + promptTokens
                    )
                )
                write("data: ${json.encodeToString(ChatCompletionChunk.serializer(), usageChunk)}\n\n")
            }

            // Send done marker
            write("data: [DONE]\n\n")
            flush()
        }
    }

    private suspend fun handleBlockingResponse(
        call: ApplicationCall,
        request: ChatCompletionRequest,
        prompt: String,
        rawMessages: List<PromptFormatter.ChatMessage>,
        completionId: String,
        created: Long
    ) {
        // The whole generation is collected before anything is sent. An exception from the flow
        // propagates out of this method and reaches StatusPages as a 500.
        val fullResponse = buildString {
            llmManager.generateFlow(prompt, rawMessages)
                .collect { append(it) }
        }

        val promptTokens = (prompt.length / 4).coerceAtLeast(1)
        // The completion size is likewise estimated as characters divided by 4. A 9-character
        // reply gives 2, and an empty reply gives 0, because there is no minimum of 1 here as
        // there is for the prompt.
        val completionTokens = (fullResponse.length / 4).coerceAtLeast(0)

        call.respond(
            ChatCompletionResponse(
                id = completionId,
                created = created,
                model = request.model,
                choices = listOf(
                    Choice(
                        index = 0,
                        message = ChatMessage(
                            role = "assistant",
                            content = fullResponse
                        ),
                        finishReason = "stop"
                    )
                ),
                usage = Usage(
                    promptTokens = promptTokens,
                    completionTokens = completionTokens,
                    totalTokens = promptTokens + completionTokens
                )
            )
        )
    }

    companion object {
        /**
         * start uses this port when none is given, and it is the initial value of the port field.
         */
        const val DEFAULT_PORT = 1234
    }
}
