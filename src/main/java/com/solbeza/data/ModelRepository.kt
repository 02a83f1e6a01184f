package com.solbeza.data

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The model catalogue. Gemma models are gated: their downloads need a HuggingFace token from an
 * account that accepted the licence. `.litertlm` files run on LiteRT-LM, the others on MediaPipe.
 */
object ModelRepository {

    val models: List<ModelInfo> = listOf(
        ModelInfo(
            id = "gemma3-1b-it",
            name = "Gemma 3 1B IT",
            description = "Google's smallest Gemma 3, instruction-tuned, int4 (MediaPipe). Gated.",
            downloadUrl = "https://huggingface.co/litert-community/Gemma3-1B-IT/resolve/main/gemma3-1b-it-int4.task",
            sizeBytes = 555_000_000L,
            fileName = "gemma3-1b-it-int4.task",
            pageUrl = "https://huggingface.co/litert-community/Gemma3-1B-IT",
        ),
        ModelInfo(
            id = "qwen2.5-1.5b-instruct",
            name = "Qwen2.5 1.5B Instruct",
            description = "Alibaba's Qwen2.5 1.5B chat model, q8 (MediaPipe). No token needed.",
            downloadUrl = "https://huggingface.co/litert-community/Qwen2.5-1.5B-Instruct/resolve/main/Qwen2.5-1.5B-Instruct_multi-prefill-seq_q8_ekv4096.task",
            sizeBytes = 1_600_000_000L,
            fileName = "Qwen2.5-1.5B-Instruct_multi-prefill-seq_q8_ekv4096.task",
            pageUrl = "https://huggingface.co/litert-community/Qwen2.5-1.5B-Instruct",
        ),
        ModelInfo(
            id = "gemma-3n-e2b-it",
            name = "Gemma 3n E2B IT",
            description = "Gemma 3n for phones, int4, on the GPU (LiteRT-LM). Gated.",
            downloadUrl = "https://huggingface.co/google/gemma-3n-E2B-it-litert-lm/resolve/main/gemma-3n-E2B-it-int4.litertlm",
            sizeBytes = 3_660_000_000L,
            fileName = "gemma-3n-E2B-it-int4.litertlm",
            backend = InferenceBackend.GPU,
            pageUrl = "https://huggingface.co/google/gemma-3n-E2B-it-litert-lm",
        ),
    )

    /** Models added in the app, found by [findById] like the catalogue's own. */
    private val customModels = CopyOnWriteArrayList<ModelInfo>()

    fun addCustomModel(model: ModelInfo) {
        customModels += model
    }

    fun findById(id: String): ModelInfo? =
        models.find { it.id == id } ?: customModels.find { it.id == id }
}
