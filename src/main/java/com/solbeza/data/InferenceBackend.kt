package com.solbeza.data

/**
 * The processor a model runs on, handed to whichever engine loads it.
 */
enum class InferenceBackend { CPU, GPU }
