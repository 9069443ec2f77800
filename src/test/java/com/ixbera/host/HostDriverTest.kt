/*
 * Runs HostDriver over a few call lines and checks its printed transcript. The call is echoed
 * after "> ", its answer follows on the next line after "< ", errors start with "! " and events
 * with "* ".
 */
package com.ixbera.host

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start as the README runs it, over a tiny calls text: answers, errors and events are printed. */
@RunWith(RobolectricTestRunner::class)
class HostDriverTest {

    @Test
    fun playsCallsAndPrintsAnswersAndEvents() {
        val buffer = ByteArrayOutputStream()
        HostDriver().run(listOf(
            "# comment",
            "getPlatformVersion",
            "ble.scanAndConnect {\"namePrefix\": \"I16\", \"timeoutMs\": 3000}",
            "ble.disconnect",
            "speaker.play {\"volume\": 0.5}",
        ), PrintStream(buffer, true))
        val lines = buffer.toString().lines()

        assertTrue(lines.contains("# MainActivity up"))
        assertEquals("< \"Android 15\"", lines[lines.indexOf("> getPlatformVersion") + 1])
        assertEquals("< true", lines[lines.indexOf("> ble.scanAndConnect {\"namePrefix\": \"I16\", \"timeoutMs\": 3000}") + 1])
        val disconnect = lines.indexOf("> ble.disconnect")
        // Searches every line from the disconnect echo on, so the event may print before or after
        // its answer.
        assertTrue(lines.drop(disconnect).any { it.startsWith("* ble.stateChanged {\"state\": 0, \"connected\": false") })
        assertTrue(lines.drop(disconnect).contains("< null"))
        // Not tied to a particular call line.
        assertTrue(lines.any { it.startsWith("! UNSUPPORTED_METHOD") })
    }
}
