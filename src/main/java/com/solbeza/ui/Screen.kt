/*
 * Fixed navigation destinations, each pairing a route string with a display label.
 */
package com.solbeza.ui

sealed class Screen(val route: String, val label: String) {
    object Models : Screen("models", "Models")
    object Server : Screen("server", "Server")
}
