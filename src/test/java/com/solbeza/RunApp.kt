package com.solbeza

import android.app.Service
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/**
 * Not a test: the app's start for a person (README), with Robolectric as the Android host:
 *   mvn -q test -Dtest=RunApp -Dsolbeza.runSeconds=N -Dsolbeza.steps="Server;Start"
 * It does the host's part and no more: boots the app and MainActivity, runs each service that the
 * app starts (Robolectric only records it), taps and types the steps like a person's hands and keeps
 * the main looper turning. A step is a text or content description to tap, or `Label=value` to type
 * into the field with that label; when several controls match, the last on the screen is taken.
 * The screen is tall (h1800dp) so that the whole model list is laid out, a new model's card included.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1800dp")
class RunApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val services = mutableMapOf<String, ServiceController<out Service>>()

    @Test
    fun run() {
        val seconds = System.getProperty("solbeza.runSeconds")?.toLongOrNull() ?: 0
        val steps = System.getProperty("solbeza.steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        try {
            for (step in steps) {
                println("SOLBEZA STEP $step")
                val typing = '=' in step
                val shown = shows(step.substringBefore('=').trim())
                val node = waitFor(if (typing) hasSetTextAction() and shown else shown, step)
                if (typing) node.performTextInput(step.substringAfter('=')) else node.performClick()
                turn(500)
            }
        } finally {
            printScreen()
        }
        val server = AppDependencies.apiServer
        if (server.isRunning()) println("SOLBEZA READY http://127.0.0.1:${server.getPort()}")
        System.out.flush()
        val end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
        while (System.nanoTime() < end) turn(200)
        services.values.forEach { it.destroy() }
    }

    private fun waitFor(matcher: SemanticsMatcher, step: String): SemanticsNodeInteraction {
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            val count = rule.onAllNodes(matcher).fetchSemanticsNodes().size
            if (count > 0) return rule.onAllNodes(matcher)[count - 1]
            check(System.currentTimeMillis() < deadline) { "no control for the step '$step'" }
            turn(100)
        }
    }

    /** A text or content description that reads [label], leading and trailing blanks aside. */
    private fun shows(label: String) = SemanticsMatcher("shows '$label'") { node ->
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).any { it.trim() == label }
    }

    /** Runs the services that the app started or stopped, then turns the main looper. */
    private fun turn(millis: Long) {
        val app = shadowOf(rule.activity.application)
        while (true) {
            val intent = app.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Service>
            services.remove(type.name)?.destroy()
            services[type.name] = Robolectric.buildService(type, intent).create().startCommand(0, 1)
        }
        while (true) {
            val intent = app.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
        Thread.sleep(millis)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    private fun printScreen() {
        val all = SemanticsMatcher("any node") { true }
        val texts = rule.onAllNodes(all, useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
        }
        println("SOLBEZA SCREEN")
        texts.filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}
