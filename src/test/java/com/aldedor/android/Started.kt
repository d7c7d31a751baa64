/*
 * Helpers shared by the Robolectric tests: startMain readies the loopback portal before building
 * MainActivity, the extension properties reach its views and bridge, and atLocalTime fakes a clock
 * reading through the default time zone.
 */
package com.aldedor.android

import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.util.TimeZone
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

const val PORTAL = "https://app.portal.example/"

// Starts MainActivity with the portal serving [version] as app_version.txt (none: the check fails and the app stays)
fun startMain(version: String? = null): MainActivity {
    Portal.serveVersion(version)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

val MainActivity.page: WebView get() = findViewById(R.id.aldedorWebView)
val MainActivity.swipe: SwipeRefreshLayout get() = findViewById(R.id.swipeRefresh)

// The bridge object that MainActivity registers for the pages as AndroidApp
val MainActivity.bridge get() = shadowOf(page).getJavascriptInterface("AndroidApp") as MainActivity.WebAppInterface

// Runs [block] with a default time zone in which the local time reads [hour]:[minute]
fun atLocalTime(hour: Int, minute: Int, block: () -> Unit) {
    val day = 24 * 3600_000L
    // shift carries the current UTC time of day to the target; at 10:00 UTC with a target of 12:00
    // it is two hours.
    val shift = Math.floorMod((hour * 60 + minute) * 60_000L - System.currentTimeMillis() % day, day)
    val saved = TimeZone.getDefault()
    // Shifts above half a day become negative, so 22 hours turns into minus 2.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC").apply { rawOffset = (if (shift > day / 2) shift - day else shift).toInt() })
    try { block() } finally { TimeZone.setDefault(saved) }
}
