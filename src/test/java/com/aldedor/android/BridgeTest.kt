/*
 * Robolectric tests for the JavaScript bridge that MainActivity registers for its pages. Each test
 * starts the activity with startMain, calls bridge methods directly as page script would, and then
 * checks the window, toasts, dialogs, system services, WebView shadow or started intents that
 * those calls affect. Some bridge effects are posted to the main looper rather than applied at
 * once, so those tests idle it before asserting.
 */
package com.aldedor.android

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Vibrator
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    // FileProvider keeps its roots statically, while each test gets a new data folder
    @Before
    @After
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Test
    fun barColoursFollowThePageWithReadableIcons() {
        val activity = startMain()
        val insets = WindowCompat.getInsetsController(activity.window, activity.window.decorView)!!
        // White is light, so the status bar switches to dark icons, which
        // isAppearanceLightStatusBars reports as true.
        activity.bridge.setStatusBarColor("#ffffff")
        assertEquals(Color.WHITE, activity.window.statusBarColor)
        assertTrue(insets.isAppearanceLightStatusBars)
        // A dark colour such as #101820 leaves the navigation bar with light icons, so the
        // matching flag stays false.
        activity.bridge.setNavigationBarColor("#101820")
        assertEquals(Color.parseColor("#101820"), activity.window.navigationBarColor)
        assertFalse(insets.isAppearanceLightNavigationBars)

        // The word transparent is accepted as well as hex codes.
        activity.bridge.setStatusBarColor("transparent")
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        // A value that does not parse changes nothing: the navigation bar keeps #101820.
        activity.bridge.setNavigationBarColor("not-a-colour")
        assertEquals(Color.parseColor("#101820"), activity.window.navigationBarColor)
    }

    /**
     * The centred toasts use a custom view with the icon as child 0 and the text as child 1; these
     * helpers read both back.
     */
    private fun toastText() = ((ShadowToast.getLatestToast().view as ViewGroup).getChildAt(1) as TextView).text.toString()
    private fun toastIcon() = shadowOf(((ShadowToast.getLatestToast().view as ViewGroup).getChildAt(0) as ImageView).drawable).createdFromResId

    @Test
    fun messagesAndLoadingShowOnScreen() {
        val activity = startMain()
        activity.bridge.showToast("Saved")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        activity.bridge.showCenterSuccessToast("Converted")
        assertEquals("Converted", toastText())
        assertEquals(R.drawable.ic_center_toast_success, toastIcon())
        activity.bridge.showCenterFailedToast("Try again")
        assertEquals("Try again", toastText())
        assertEquals(R.drawable.ic_center_toast_failed, toastIcon())

        activity.bridge.showCenterLoading("Please wait")
        // The loading dialog is the latest dialog shown, and hiding it must dismiss that same
        // instance.
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)
        activity.bridge.hideCenterLoading()
        assertFalse(loading.isShowing)
    }

    @Test
    fun vibrationBrightnessRefreshAndBottomBar() {
        val activity = startMain()
        activity.bridge.vibrate(300)
        assertTrue(shadowOf(activity.getSystemService(Vibrator::class.java)).isVibrating)

        activity.bridge.setBrightnessFull()
        activity.bridge.showPullToRefresh()
        assertTrue(activity.swipe.isRefreshing)
        activity.bridge.setBottomNavigationVisible(false)
        // Brightness, page reload and bar visibility are applied through the main looper, so the
        // looper runs for a second before they are checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(1f, activity.window.attributes.screenBrightness)
        // showPullToRefresh both shows the spinner and reloads the page once.
        assertEquals(1, shadowOf(activity.page).reloadInvocations)
        assertEquals(View.GONE, activity.bottomNav.visibility)
        activity.bridge.setBottomNavigationVisible(true)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(View.VISIBLE, activity.bottomNav.visibility)
    }

    @Test
    fun selfieGoesToThePageAsJpegDataUrl() {
        val activity = startMain()
        activity.bridge.openSelfieCamera()
        val camera = shadowOf(activity).nextStartedActivityForResult
        // The camera is started for result with request code 101 and asked for the front camera.
        assertEquals(101, camera.requestCode)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        assertTrue(camera.intent.getBooleanExtra("android.intent.extra.USE_FRONT_CAMERA", false))
        // The output is a FileProvider content URI, so the camera app writes into the app's own
        // cache.
        val output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.aldedor.android.fileprovider", output.authority)

        // Plays the camera: writes bytes 1, 2 and 3 into the only file the activity created under
        // cache/selfies; their base64 form is AQID.
        File(activity.cacheDir, "selfies").listFiles()!!.single().writeBytes(byteArrayOf(1, 2, 3))
        // After RESULT_OK the activity reads that file and passes a JPEG data URL to
        // window.handleNativeSelfie; JSONObject.quote gives the same double-quoted JavaScript
        // string.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        val dataUrl = JSONObject.quote("data:image/jpeg;base64,AQID")
        assertTrue(shadowOf(activity.page).lastEvaluatedJavascript.contains("window.handleNativeSelfie($dataUrl)"))
    }

    @Test
    fun shareGatewaysHandOverToTheirOperator() {
        val activity = startMain()
        for ((open, site) in listOf(activity.bridge::openDitoShare to "https://dito.ph/", activity.bridge::openSmartShare to "https://smart.com.ph/")) {
            open()
            val gatewayIntent = shadowOf(activity).nextStartedActivity
            // The gateway class comes from the intent the bridge started, so this builds whichever
            // activity that opener targets, with that intent.
            val gateway = Robolectric.buildActivity(Class.forName(gatewayIntent.component!!.className) as Class<out Activity>, gatewayIntent).setup().get()
            val handedOver = shadowOf(gateway).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, handedOver.action)
            assertEquals(site, handedOver.dataString)
            assertTrue(gateway.isFinishing)
        }
    }
}
