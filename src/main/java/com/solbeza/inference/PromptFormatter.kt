package com.solbeza.inference

/**
 * Turns a chat into one prompt for the MediaPipe engine, in the chat template of the model's
 * family, picked from the model id: Gemma's turn markers, ChatML for Qwen, and plain "Role: text"
 * lines for any other model. Each prompt ends by opening the assistant's turn.
 */
object PromptFormatter {

    data class ChatMessage(val role: String, val content: String)

    fun format(messages: List<ChatMessage>, modelId: String): String {
        val id = modelId.lowercase()
        return when {
            "gemma" in id -> formatGemma(messages)
            "qwen" in id -> formatChatMl(messages)
            else -> formatPlain(messages)
        }
    }

    /** Gemma has no system turn, so system text opens the first user turn. */
    private fun formatGemma(messages: List<ChatMessage>): String = buildString {
        val system = messages.filter { it.role == "system" }.joinToString("\n\n") { it.content }
        var pendingSystem = system.takeIf { it.isNotBlank() }
        for (message in messages.filter { it.role != "system" }) {
            val role = if (message.role == "assistant") "model" else "user"
            var content = message.content
            if (role == "user" && pendingSystem != null) {
                content = "$pendingSystem\n\n$content"
                pendingSystem = null
            }
            append("<start_of_turn>$role\n$content<end_of_turn>\n")
        }
        append("<start_of_turn>model\n")
    }

    private fun formatChatMl(messages: List<ChatMessage>): String = buildString {
        for (message in messages) {
            append("<|im_start|>${message.role}\n${message.content}<|im_end|>\n")
        }
        append("<|im_start|>assistant\n")
    }

    private fun formatPlain(messages: List<ChatMessage>): String = buildString {
        for (message in messages) {
            append("${message.role.replaceFirstChar { it.uppercase() }}: ${message.content}\n")
        }
        append("Assistant:")
    }
}
