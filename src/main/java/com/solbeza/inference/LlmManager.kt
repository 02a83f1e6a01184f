package com.solbeza.inference

import android.content.Context
import android.util.Log

import com.solbeza.data.InferenceBackend
import com.solbeza.data.ModelInfo
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.Message
import com.google.mediapipe.tasks.genai.llminference.LlmInference

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/**
 * Manages the lifecycle of the LLM inference engine.
 *
 * Supports two backends:
 * - **MediaPipe LLM Inference API** — used for every model file that is not `.litertlm`.
 * - **LiteRT-LM** (`.litertlm` models) — uses native conversation (multi-turn chat) support.
 *
 * Callers interact with a backend-agnostic API via [generateFlow]; the manager picks
 * the right engine based on which model is currently loaded.
 */
class LlmManager(private val context: Context) {

    companion object {
        private const val TAG = "LlmManager"
        /** Minimum reasonable file size for a model (1 MB). Files smaller are corrupted. */
        private const val MIN_MODEL_FILE_SIZE = 1_048_576L
    }

    // Legacy MediaPipe backend (null when using LiteRT-LM)
    private var llmInference: LlmInference? = null

    // New LiteRT-LM backend (null when using MediaPipe)
    private var litertLmEngine: Engine? = null

    var loadedModelId: String? = null
        private set

    /** Guard to prevent concurrent generation calls. */
    private val isGenerating = AtomicBoolean(false)

    /** Returns true if any engine (legacy or LiteRT-LM) currently has a model loaded. */
    val isModelLoaded: Boolean
        get() = llmInference != null || litertLmEngine != null

    /**
     * Load a model from its local file path.
     *
     * The backend is selected by file extension:
     * - `.litertlm` → LiteRT-LM ([Engine]) with [Conversation]-based multi-turn support.
     * - everything else → legacy MediaPipe [LlmInference].
     *
     * @param model The model metadata.
     * @param modelFilePath Absolute path to the model file.
     */
    suspend fun loadModel(model: ModelInfo, modelFilePath: String): Result<Unit> =
        withContext(Dispatchers.Default) {
            runCatching<Unit> {
                // Cannot swap while generating
                check(!isGenerating.get()) { "Cannot swap model while inference is in progress" }
                // Unloading comes before any validation, so a failed load leaves no model loaded
                // rather than the previous one.
                unloadModel()

                val file = File(modelFilePath)
                if (!file.exists()) {
                    throw IllegalStateException("Model file not found at $modelFilePath")
                }

                // Integer division rounds down, so a 1,572,864-byte file logs as 1 MB.
                val fileSizeMb = file.length() / (1024 * 1024)
                Log.i(TAG, "Loading model: ${model.id} from $modelFilePath ($fileSizeMb MB)")

                // Files under 1 MB are rejected. Reading them whole for the log therefore reads at
                // most 1 MB.
                if (file.length() < MIN_MODEL_FILE_SIZE) {
                    val content = file.readText().take(200)
                    Log.e(TAG, "Model file is suspiciously small (${file.length()} bytes). Content: $content")
                    throw IllegalStateException(
                        "Model file is corrupted or incomplete. Please delete and redownload.",
                    )
                }

                if (modelFilePath.endsWith(".litertlm")) {
                    val backend =
                        when (model.backend) {
                            InferenceBackend.GPU -> Backend.GPU()
                            InferenceBackend.CPU -> Backend.CPU()
                        }
                    val engineConfig =
                        EngineConfig(
                            modelPath = modelFilePath,
                            backend = backend,
                            cacheDir = context.cacheDir.path,
                        )
                    val engine = Engine(engineConfig)
                    // Runs on the Default dispatcher already — see withContext above.
                    engine.initialize()
                    litertLmEngine = engine
                } else {
                    val inferenceOptions =
                        LlmInference.LlmInferenceOptions.builder()
                            .setModelPath(modelFilePath)
                            .setMaxTokens(1024)
                            .apply {
                                when (model.backend) {
                                    InferenceBackend.GPU -> setPreferredBackend(LlmInference.Backend.GPU)
                                    InferenceBackend.CPU -> setPreferredBackend(LlmInference.Backend.CPU)
                                }
                            }
                            .build()
                    llmInference = LlmInference.createFromOptions(context, inferenceOptions)
                }
                // The id is set only after the engine was built. Any earlier throw leaves it null,
                // and runCatching turns the throw into Result.failure.
                loadedModelId = model.id

                Log.i(TAG, "Model loaded: ${model.id}")
            }
        }

    /** Unload the current model and free resources. */
    suspend fun unloadModel() =
        withContext(Dispatchers.Default) {
            llmInference?.close()
            llmInference = null
            litertLmEngine?.close()
            litertLmEngine = null
            loadedModelId = null
            Log.i(TAG, "Model unloaded")
        }

    /**
     * Generate a streaming response as a backend-agnostic [Flow].
     *
     * The active backend is picked automatically — the caller doesn't need to know
     * whether the loaded model runs on MediaPipe or LiteRT-LM.
     *
     * @param prompt Prompt used by the legacy MediaPipe backend; with LiteRT-LM it becomes
     *   the single user message when [messages] is null.
     * @param messages Structured turn list used by the LiteRT-LM backend
     *   for native multi-turn conversation.
     */
    fun generateFlow(
        prompt: String,
        messages: List<PromptFormatter.ChatMessage>? = null,
    ): Flow<String> {
        // LiteRT-LM is checked first. After a successful load only one engine is non-null, because
        // unloadModel clears both.
        return if (litertLmEngine != null) {
            litertLmFlow(messages ?: listOf(PromptFormatter.ChatMessage(
                role = "user",
                content = prompt,
            )))
        } else if (llmInference != null) {
            mediaPipeFlow(prompt)
        } else {
            // The flow is cold, so the "No model loaded" error reaches the caller at collect time,
            // not when generateFlow returns.
            flow<String> {
                throw IllegalStateException("No model loaded")
            }
        }
    }

    private fun mediaPipeFlow(rawPrompt: String): Flow<String> =
        callbackFlow {
            val engine = llmInference!!
            // One flag covers both backends, so only one generation runs at a time. A second call
            // fails at collect time and leaves the running one untouched.
            if (!isGenerating.compareAndSet(false, true)) {
                throw IllegalStateException("A generation is already in progress")
            }
            try {
                engine.generateResponseAsync(rawPrompt) { partial, done ->
                    if (partial.isNotEmpty()) trySend(partial)
                    if (done) {
                        isGenerating.set(false)
                        close()
                    }
                }
            } catch (e: Exception) {
                // This handles a synchronous throw from generateResponseAsync. The callback will
                // not run, so the flag is cleared here.
                isGenerating.set(false)
                close(e)
            }
            // callbackFlow requires awaitClose to keep the channel open until the callback
            // finishes. Its block also clears the flag when the collector cancels before the
            // engine reports done.
            awaitClose { isGenerating.set(false) }
        }.flowOn(Dispatchers.Default)

    private fun litertLmFlow(messages: List<PromptFormatter.ChatMessage>): Flow<String> =
        flow {
            val engine = litertLmEngine ?: throw IllegalStateException("No LiteRT-LM model loaded")
            if (!isGenerating.compareAndSet(false, true)) {
                throw IllegalStateException("A generation is already in progress")
            }

            try {
                // Only the first system message is used. A blank one results in no system
                // instruction.
                val systemInstruction = messages
                    .firstOrNull { it.role == "system" }
                    ?.content
                val conversationMessages = messages
                    .filter { it.role == "user" || it.role == "assistant" }
                    .dropLast(1) // last turn is left out of the initial history; the final user message goes to sendMessageAsync
                val finalUserMessage = messages
                    .filter { it.role == "user" || it.role == "assistant" }
                    .lastOrNull { it.role == "user" }
                    ?.content
                    ?: throw IllegalStateException("No user message found in the conversation")

                val conversationConfig =
                    ConversationConfig(
                        systemInstruction = systemInstruction
                            ?.takeIf { it.isNotBlank() }
                            ?.let { Contents.of(it) },
                        initialMessages =
                            conversationMessages.map {
                                // After the filter only user and assistant roles remain, so `else`
                                // means user.
                                when (it.role) {
                                    "assistant" -> Message.model(it.content)
                                    else -> Message.user(it.content)
                                }
                            },
                    )

                val conversation = engine.createConversation(conversationConfig)
                // `use` closes the conversation on completion, error or cancellation of the
                // collector.
                conversation.use { conv ->
                    conv.sendMessageAsync(finalUserMessage).collect { msg ->
                        val text = msg.toString()
                        if (text.isNotEmpty()) emit(text)
                    }
                }
            } finally {
                // The flag is cleared on normal end, on error and on cancellation, so a cancelled
                // generation never blocks the next one.
                isGenerating.set(false)
            }
        }.flowOn(Dispatchers.Default)
}
