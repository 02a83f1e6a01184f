/*
 * Pins the exact text that PromptFormatter.format builds from one four-turn chat for three model
 * ids. The Gemma id folds the system text into the first user turn and names the assistant
 * "model". The Qwen id keeps a separate system turn between im_start and im_end markers, and any
 * other id falls back to plain "Role: text" lines. Each result ends with an open assistant turn.
 */
package com.solbeza.inference

import com.solbeza.inference.PromptFormatter.ChatMessage
import org.junit.Assert.assertEquals
import org.junit.Test

class PromptFormatterTest {
    private val chat = listOf(
        ChatMessage("system", "Be brief."),
        ChatMessage("user", "Hi"),
        ChatMessage("assistant", "Hello"),
        ChatMessage("user", "Bye"),
    )

    @Test
    fun eachFamilyGetsItsTemplate() {
        assertEquals(
            "<start_of_turn>user\nBe brief.\n\nHi<end_of_turn>\n<start_of_turn>model\nHello<end_of_turn>\n" +
                "<start_of_turn>user\nBye<end_of_turn>\n<start_of_turn>model\n",
            PromptFormatter.format(chat, "gemma-3n-e2b-it"),
        )
        assertEquals(
            "<|im_start|>system\nBe brief.<|im_end|>\n<|im_start|>user\nHi<|im_end|>\n<|im_start|>assistant\nHello<|im_end|>\n" +
                "<|im_start|>user\nBye<|im_end|>\n<|im_start|>assistant\n",
            PromptFormatter.format(chat, "qwen2.5-1.5b-instruct"),
        )
        assertEquals(
            "System: Be brief.\nUser: Hi\nAssistant: Hello\nUser: Bye\nAssistant:",
            PromptFormatter.format(chat, "custom-1"),
        )
    }
}
