/*
 * Lifecycle stages of loading a model, from idle through to ready or error.
 */
package com.solbeza.ui

enum class ModelLoadStatus { IDLE, LOADING, READY, ERROR }
