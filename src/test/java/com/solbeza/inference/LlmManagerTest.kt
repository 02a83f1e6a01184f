/*
 * Drives the shared LlmManager through the engine stubs, which echo text back, so each answer
 * shows what the manager passed to the engine: the prompt for .task files, the last user message
 * for .litertlm files. Models are loaded from zero-filled files of a chosen size, and each
 * generation's pieces are joined into one string. The tests cover the 1 MiB size floor, the error
 * when no model is loaded, and the refusal of a second generation while one runs.
 */
package com.solbeza.inference

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.solbeza.AppDependencies
import com.solbeza.data.ModelInfo
import com.solbeza.inference.PromptFormatter.ChatMessage
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** LlmManager's own rules, run through the engine stand-ins as the app loads them. */
@RunWith(RobolectricTestRunner::class)
class LlmManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val llm = AppDependencies.llmManager

    /**
     * The file name serves as the model's id, name and file name; only the size varies from case
     * to case.
     */
    private fun load(fileName: String, size: Int) = runBlocking {
        val file = File(app.filesDir, fileName).apply { writeBytes(ByteArray(size)) }
        llm.loadModel(ModelInfo(fileName, fileName, "", "", 0, fileName), file.path)
    }

    private fun generate(prompt: String, messages: List<ChatMessage>? = null) =
        runBlocking { llm.generateFlow(prompt, messages).toList().joinToString("") }

    @Test
    fun aFileUnder1MbOrNoModelLeavesNothingLoaded() {
        // Exactly 1,048,576 bytes loads; one byte less is rejected.
        assertTrue(load("model.task", 1_048_576).isSuccess)
        val small = load("small.task", 1_048_575)
        assertTrue(small.exceptionOrNull()!!.message!!.contains("corrupted or incomplete"))
        // The rejected load also unloads the model loaded just before it.
        assertFalse(llm.isModelLoaded)
        // The error is thrown while the flow is collected, and it surfaces through runBlocking.
        val error = assertThrows(IllegalStateException::class.java) { generate("Hi") }
        assertEquals("No model loaded", error.message)
    }

    @Test
    fun taskFilesGoToMediaPipeWithThePromptAndOneGenerationRunsAtATime() {
        load("model.task", 1_048_576).getOrThrow()
        // For a .task file the messages are not used: the echo is the prompt, not "ignored".
        assertEquals("Hi there", generate("Hi there", listOf(ChatMessage("user", "ignored"))))

        runBlocking {
            val running = CompletableDeferred<Unit>()
            // 2,000 words, with the stub sleeping 1 ms after each one, keep this generation
            // running for at least two seconds; the first piece completes running.
            val first = async { llm.generateFlow("word ".repeat(2000)).onEach { running.complete(Unit) }.toList() }
            running.await()
            // The second flow fails as soon as it is collected, while the first still delivers
            // every word.
            val error = runCatching { llm.generateFlow("second").collect() }.exceptionOrNull()
            assertEquals("A generation is already in progress", error?.message)
            assertEquals("word ".repeat(2000), first.await().joinToString(""))
        }
        // Once the first generation ends, a new one is accepted again.
        assertEquals("again", generate("again"))
    }

    @Test
    fun litertlmFilesGetTheTurnsAndSendTheLastUserMessage() {
        load("model.litertlm", 1_048_576).getOrThrow()
        val turns = listOf(
            ChatMessage("system", "Be brief."),
            ChatMessage("user", "first"),
            ChatMessage("assistant", "answer"),
            ChatMessage("user", "second question"),
        )
        // The echo is the last user turn, not the formatted prompt.
        assertEquals("second question", generate("formatted prompt", turns))
        assertEquals("only a prompt", generate("only a prompt"))
        // A conversation with no user turn fails when the flow is collected.
        val error = assertThrows(IllegalStateException::class.java) {
            generate("", listOf(ChatMessage("system", "x"), ChatMessage("assistant", "y")))
        }
        assertEquals("No user message found in the conversation", error.message)
    }
}
