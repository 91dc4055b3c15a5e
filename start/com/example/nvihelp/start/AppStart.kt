/*
 * Launches the app through AppHarness and prints its screen, then replays a script whose path is
 * read from the nvihelp.script system property, one step per non-blank line, printing the screen
 * after each step. The main entry sets that property from its first argument, runs this class with
 * JUnit, prints each failure's trace and exits with 0 only when every test passed.
 */
package com.example.nvihelp.start

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android would, under Robolectric: the stub help server, then MainActivity from
 * the launcher intent. Prints the screen, then replays a script: tap TEXT, type LABEL TEXT, gps LAT LON, show.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val harness = AppHarness(compose)
        harness.launch().use {
            println("stub help server: ${harness.server.url}")
            println(harness.screen())
            System.getProperty("nvihelp.script")?.let { File(it).readLines() }.orEmpty().filter(String::isNotBlank).forEach { line ->
                println("> $line")
                // A line with no space gives an empty rest; for example "show" gives verb "show"
                // and rest "".
                val (verb, rest) = line.trim().split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (verb) {
                    "tap" -> harness.tap(rest)
                    "type" -> rest.split(' ').let { words ->
                        // The label is the longest run of leading words that names a field; the rest is the text.
                        val count = (words.size downTo 1).firstOrNull { harness.hasField(words.take(it).joinToString(" ")) } ?: 1
                        // For "type Home address Main St", where "Home address" names a field but
                        // the longer prefixes do not, the label is "Home address" and the text is
                        // "Main St"; if no prefix names a field, the first word is taken as the
                        // label.
                        harness.type(words.take(count).joinToString(" "), words.drop(count).joinToString(" "))
                    }
                    "gps" -> rest.split(' ').let { (lat, lon) -> harness.gps(lat.toDouble(), lon.toDouble()) }
                    "show" -> harness.settle()
                    else -> println("unknown step: $line")
                }
                println(harness.screen())
            }
        }
        // The server is stopped only after use has closed what launch returned.
        harness.server.stop()
    }

    companion object {
        // A system property, since the sandbox loads its own copy of this class.
        @JvmStatic
        fun main(args: Array<String>) {
            args.firstOrNull()?.let { System.setProperty("nvihelp.script", File(it).absolutePath) }
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
