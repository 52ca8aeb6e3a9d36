/*
 * Runs MainActivity as a scripted session. SharedPreferences are seeded from launch.prefs before
 * the activity starts, then each launch.steps entry acts on the Compose semantics tree, and settle
 * lets real and looper time pass after every step. printTexts and shot both run once more after
 * the last step. The fixed qualifiers give a 411×891 dp screen at xxhdpi, so screenshots come out
 * 1233×2673 pixels.
 */
package com.jalvilia.wedeck.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * The app's start: MainActivity in Robolectric, driven through its own screens.
 *   bash build.sh test -Dtest=LaunchApp [-Dlaunch.prefs="prefs:key=value;..."] [-Dlaunch.steps="step;step;..."]
 * launch.prefs are written to the app's SharedPreferences before the activity starts (e.g. server addresses).
 * Steps: click:TEXT[#N]  input:LABEL=VALUE  switch:LABEL  longpress:TAG  wait:MS  shot:NAME  print
 * Each shot writes target/screenshots/NAME.png; the end prints the texts on screen and writes launch.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LaunchApp {
    /**
     * The empty rule starts no activity itself, so the preferences can be written before
     * ActivityScenario launches MainActivity; the rule is then used only to find and drive nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun launch() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // Segments without '=' are skipped, including the empty one from an unset property.
        // "wedeck_nav:use_online_nav=false" splits into file wedeck_nav, key use_online_nav and
        // value false.
        System.getProperty("launch.prefs").orEmpty().split(';').filter { '=' in it }.forEach { entry ->
            val (file, kv) = entry.split(':', limit = 2)
            val (key, value) = kv.split('=', limit = 2)
            val editor = app.getSharedPreferences(file.trim(), Context.MODE_PRIVATE).edit()
            when {
                // Only the exact strings true and false become booleans; any other value, numbers
                // included, is stored as a string. commit writes synchronously, so the activity
                // sees the value at start.
                value == "true" || value == "false" -> editor.putBoolean(key, value.toBoolean())
                else -> editor.putString(key, value)
            }.commit()
        }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        settle(500)
        // Each step is split at its first ':' and an empty string is appended, so "print" becomes
        // verb print with arg "", while "click:OK#2" gives verb click and arg OK#2.
        System.getProperty("launch.steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            val (verb, arg) = (step.split(':', limit = 2) + "").let { it[0] to it[1] }
            println("--- $step")
            // click:TEXT#N picks the Nth node with exactly that text, counting from 0 and
            // defaulting to the first. input:LABEL=VALUE replaces the content of the first
            // editable node whose own text or a descendant's equals LABEL. Scrolling is tried
            // inside runCatching so a node outside a scrollable container is still used. Unknown
            // verbs do nothing.
            when (verb) {
                "click" -> arg.split('#').let { p ->
                    rule.onAllNodesWithText(p[0]).get(p.getOrNull(1)?.toInt() ?: 0).apply { runCatching { performScrollTo() } }.performClick()
                }
                "input" -> arg.split('=', limit = 2).let { (label, value) ->
                    rule.onAllNodes(hasSetTextAction() and (hasText(label) or hasAnyDescendant(hasText(label)))).onFirst()
                        .apply { runCatching { performScrollTo() } }.performTextReplacement(value)
                }
                "longpress" -> {   // osmdroid needs main-looper time between down and up
                    rule.onNodeWithTag(arg).performTouchInput { down(center) }
                    ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
                    rule.onNodeWithTag(arg).performTouchInput { up() }
                }
                "switch" -> {   // the switch whose row holds that text
                    val y = rule.onNodeWithText(arg, substring = true).fetchSemanticsNode().boundsInRoot.center.y
                    val all = rule.onAllNodes(isToggleable())
                    // The toggle whose centre is vertically nearest the label's centre counts as
                    // that row's switch: with the label at y=400 and toggles at 380 and 520, the
                    // one at 380 is clicked.
                    val i = all.fetchSemanticsNodes().withIndex().minBy { abs(it.value.boundsInRoot.center.y - y) }.index
                    all[i].performClick()
                }
                "wait" -> settle(arg.toLong())
                "shot" -> scenario.onActivity { shot(it, arg) }
                "print" -> printTexts()
            }
            settle(300)
        }
        printTexts()
        scenario.onActivity { shot(it, "launch") }
    }

    /** Lets real time pass for the app's sockets while the main looper and Compose keep running. */
    private fun settle(ms: Long) {
        // Time passes in 100 ms rounds, each made of a real sleep, an equal main-looper advance
        // and a Compose idle wait. settle(250) therefore runs three rounds, and zero or a negative
        // value runs none.
        var left = ms
        while (left > 0) {
            Thread.sleep(100)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            rule.waitForIdle()
            left -= 100
        }
    }

    private fun printTexts() {
        // Walks each root level by level, stopping once a level has no children; each node adds
        // its Text entries and then its EditableText, if any.
        val texts = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
                .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) }
        }
        println("=== visible texts ===")
        texts.forEach { println("  $it") }
    }

    private fun shot(activity: android.app.Activity, name: String) {
        val root = activity.window.decorView.rootView
        // The bitmap takes the decor view's current size, and real pixels depend on the NATIVE
        // graphics mode. The relative path resolves against the working directory.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val file = File("target/screenshots/$name.png")
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screenshot: ${file.absolutePath}")
    }
}
