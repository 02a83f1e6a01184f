// Stand-in for the LiteRT-LM engine, which no registry here serves: only the members that SolbeZa
// calls. It runs no model: a conversation streams the message sent back, a word at a time.
package com.google.ai.edge.litertlm

import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.map

sealed class Backend {
    class CPU : Backend()
    class GPU : Backend()
}

class EngineConfig(val modelPath: String, val backend: Backend, val cacheDir: String? = null)

class Engine(val engineConfig: EngineConfig) : AutoCloseable {
    private var initialized = false

    fun initialize() {
        check(File(engineConfig.modelPath).isFile) { "Model file not found: ${engineConfig.modelPath}" }
        initialized = true
    }

    fun createConversation(config: ConversationConfig = ConversationConfig()): Conversation {
        check(initialized) { "Engine is not initialized" }
        return Conversation(config)
    }

    override fun close() {
        initialized = false
    }
}

class Contents private constructor(private val text: String) {
    override fun toString(): String = text

    companion object {
        fun of(text: String): Contents = Contents(text)
    }
}

class Message private constructor(val role: String, val contents: Contents) {
    override fun toString(): String = contents.toString()

    companion object {
        fun user(text: String): Message = Message("user", Contents.of(text))
        fun model(text: String): Message = Message("model", Contents.of(text))
    }
}

class ConversationConfig(
    val systemInstruction: Contents? = null,
    val initialMessages: List<Message> = emptyList(),
)

class Conversation(val config: ConversationConfig) : AutoCloseable {
    /**
     * This stub never reads config, unlike the real engine, whose conversation shapes its reply
     * with the system instruction and initial messages.
     */
    fun sendMessageAsync(text: String): Flow<Message> =
        Regex("\\S+\\s*|\\s+").findAll(text).map { it.value }.asFlow().map { Message.model(it) }

    override fun close() {}
}
