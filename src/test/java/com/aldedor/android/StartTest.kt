/*
 * Checks what MainActivity sets up on launch: the first page, the bridge name, the five bottom
 * tabs and their icon tint, both bar colours, and the runtime permissions it asks for.
 */
package com.aldedor.android

import android.Manifest
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startLoadsThePortalWithFiveTabs() {
        val activity = startMain()
        // Launch loads the portal root, not one of the tab pages.
        assertEquals(PORTAL, shadowOf(activity.page).lastLoadedUrl)
        assertTrue(shadowOf(activity.page).getJavascriptInterface("AndroidApp") is MainActivity.WebAppInterface)
        val titles = (0 until activity.bottomNav.menu.size()).map { activity.bottomNav.menu.getItem(it).title.toString() }
        assertEquals(listOf("Home", "Methods", "Convert", "Upload", "More"), titles)
        assertEquals(Color.parseColor("#8a8f99"), activity.bottomNav.itemIconTintList!!.defaultColor)
        assertEquals(Color.parseColor("#004364"), activity.window.statusBarColor)
        assertEquals(Color.parseColor("#f1f3f6"), activity.window.navigationBarColor)
        // Only the last permission request is read, and the four permissions must come in this
        // order.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO), asked)
    }
}
