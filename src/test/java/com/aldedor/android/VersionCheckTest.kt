/*
 * Tests MainActivity's start-up version check against the loopback portal: a higher served version
 * opens UpdateAppVersionActivity with a download address and finishes MainActivity, an equal one
 * leaves it running, and a bare version gets a default address. The helper waits for the check's
 * background work before collecting started intents.
 */
package com.aldedor.android

import android.content.Intent
import android.os.Looper
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VersionCheckTest {

    // Starts MainActivity with the portal serving [served], waits for the version check, returns the update intent
    private fun start(served: String?): Pair<MainActivity, Intent?> {
        Portal.serveVersion(served) // the loopback server's own thread starts before the count
        // Threads that appear after this snapshot, minus daemons, are taken as the check's and
        // joined for up to ten seconds each.
        val before = Thread.getAllStackTraces().keys
        val activity = startMain(served)
        (Thread.getAllStackTraces().keys - before).filterNot { it.isDaemon }.forEach { it.join(10_000) }
        // Idling runs whatever the check posted back to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        val shadow = shadowOf(activity)
        // Drains every started intent, since the update screen need not come first.
        val started = generateSequence { shadow.nextStartedActivity }.toList()
        return activity to started.firstOrNull { it.component?.className == UpdateAppVersionActivity::class.java.name }
    }

    @Test
    fun newerVersionOpensTheUpdateScreenAndCloses() {
        // Served text is the version, a bar, then the download address.
        val (activity, update) = start("9.9|https://downloads.test/aldedor.apk")
        assertEquals("https://downloads.test/aldedor.apk", update!!.getStringExtra("DOWNLOAD_URL"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sameVersionStays() {
        val (activity, update) = start("1.0")
        assertNull(update)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun bareVersionGivesTheDefaultDownloadPage() {
        // With no bar and no address, the default download page is used.
        val (_, update) = start("2.0")
        assertEquals("https://apk.portal.example/", update!!.getStringExtra("DOWNLOAD_URL"))
    }

    @Test
    fun updateButtonOpensTheDownloadUrl() {
        val (_, update) = start("9.9|https://downloads.test/aldedor.apk")
        val screen = Robolectric.buildActivity(UpdateAppVersionActivity::class.java, update).setup().get()
        screen.findViewById<Button>(R.id.btnUpdate).performClick()
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://downloads.test/aldedor.apk", opened.dataString)
    }
}
