/*
 * Lifecycle stages of the local API server, from stopped to running or error.
 */
package com.solbeza.ui

enum class ServerStatus { STOPPED, STARTING, RUNNING, ERROR }
