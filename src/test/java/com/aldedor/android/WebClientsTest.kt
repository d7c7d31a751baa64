/*
 * Robolectric tests for the WebViewClient, download listener and WebChromeClient that MainActivity
 * installs on its WebView. They cover which links stay inside or leave for another app, how intent
 * links fall back, how downloads reach DownloadManager, how file chooser results get to the page,
 * and which page permission requests are granted. Each test takes the client from the WebView
 * shadow and calls its callback directly with hand-built objects.
 */
package com.aldedor.android

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebViewFactory
import java.lang.reflect.Proxy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebClientsTest {

    /**
     * A main-frame GET with a user gesture and no headers, enough for shouldOverrideUrlLoading to
     * judge its URL.
     */
    private fun link(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun portalLinksStayOtherSitesAndSchemesOpenTheirApp() {
        val activity = startMain()
        val client = shadowOf(activity.page).webViewClient
        // false lets the WebView load a portal link itself.
        assertFalse(client.shouldOverrideUrlLoading(activity.page, link(PORTAL + "terms.html")))
        // Any other site is claimed and sent out as a view intent.
        assertTrue(client.shouldOverrideUrlLoading(activity.page, link("https://example.test/terms")))
        assertEquals("https://example.test/terms", shadowOf(activity).nextStartedActivity.dataString)

        // Registers a dialer for the browsable tel intent, so the package manager finds an app for
        // that scheme.
        val dial = Intent(Intent.ACTION_VIEW, Uri.parse("tel:09171234567")).addCategory(Intent.CATEGORY_BROWSABLE)
        val dialer = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "test.dialer"; name = "Dialer" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(dial, dialer)
        assertTrue(client.shouldOverrideUrlLoading(activity.page, link("tel:09171234567")))
        assertEquals("tel:09171234567", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun linkWithNoAppOpensItsFallbackUrlHereOnlyOnThePortal() {
        val activity = startMain()
        val client = shadowOf(activity.page).webViewClient
        // An intent link with a custom scheme that no app here handles and a percent-encoded
        // browser_fallback_url pointing at the portal's pay.html.
        val url = "intent://pay#Intent;scheme=gcash;S.browser_fallback_url=https%3A%2F%2Fapp.portal.example%2Fpay.html;end"
        assertTrue(client.shouldOverrideUrlLoading(activity.page, link(url)))
        // With no app for the scheme, a fallback on the portal loads in the WebView.
        assertEquals(PORTAL + "pay.html", shadowOf(activity.page).lastLoadedUrl)

        // Changing the host moves the fallback off the portal: the WebView keeps pay.html and the
        // fallback opens outside instead.
        assertTrue(client.shouldOverrideUrlLoading(activity.page, link(url.replace("app.portal", "example"))))
        assertEquals(PORTAL + "pay.html", shadowOf(activity.page).lastLoadedUrl)
        assertEquals("https://example.example/pay.html", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun pageDownloadsAreQueuedIntoDownloadsElseOpenedOutside() {
        val activity = startMain()
        val listener = shadowOf(activity.page).downloadListener
        // The file name comes from the Content-Disposition header, and the file goes to public
        // Downloads.
        listener.onDownloadStart(PORTAL + "qr/1234.png", "Test", "attachment; filename=\"qr-1234.png\"", "image/png", 100)
        val request = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals(Uri.parse(PORTAL + "qr/1234.png"), request.uri)
        assertTrue(request.destination.path!!.endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/qr-1234.png"))
        assertEquals("Downloading... Check your Gallery", ShadowToast.getTextOfLatestToast())

        // A blob URL is not queued but opened with a view intent.
        listener.onDownloadStart("blob:$PORTAL" + "5f2c", "Test", "", "image/png", 100)
        assertEquals("blob:$PORTAL" + "5f2c", shadowOf(activity).nextStartedActivity.dataString)

        // checkActivities(true) makes starting an intent with no matching activity throw, and the
        // listener turns that into a failure toast.
        shadowOf(activity.application).checkActivities(true)
        listener.onDownloadStart("blob:$PORTAL" + "5f2c", "Test", "", "image/png", 100)
        assertEquals("Download failed.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bridgeDownloadsAreQueuedElseTheirErrorShows() {
        val activity = startMain()
        // The MIME type is set to application/pdf for this .pdf file.
        activity.bridge.downloadFile(PORTAL + "statements/2026-11.pdf", "statement.pdf")
        val request = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals("application/pdf", request.mimeType)
        assertTrue(request.destination.path!!.endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/statement.pdf"))
        assertEquals("File download started.", ShadowToast.getTextOfLatestToast())

        // DownloadManager takes only http and https, so the ftp request fails and its error
        // follows the toast prefix.
        activity.bridge.downloadFile("ftp://example.test/statement.pdf", "statement.pdf")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed: "))
    }

    // Shows a file chooser as the page's file input does, answers it with [resultCode] and [picked]; returns what the page got
    private fun chooseFile(resultCode: Int, picked: Uri?): Array<Uri>? {
        val activity = startMain()
        // Starts as an empty array, so a null afterwards can only come from the callback.
        var received: Array<Uri>? = arrayOf()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // true tells the WebView that the app now owns the callback.
        assertTrue(shadowOf(activity.page).webChromeClient.onShowFileChooser(activity.page, ValueCallback { received = it }, params))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // The chooser is started for result with request code 100.
        assertEquals(100, chooser.requestCode)

        // Robolectric has no WebView provider: stand in for the one call that parseResult makes
        val provider = WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }
        val types = arrayOf(Class.forName("android.webkit.WebViewFactoryProvider"), Class.forName("android.webkit.WebViewFactoryProvider\$Statics"))
        // The proxy answers getStatics with itself and any other call, parseResult included, with
        // the picked URI.
        provider.set(null, Proxy.newProxyInstance(types[0].classLoader, types) { self, method, _ ->
            if (method.name == "getStatics") self else arrayOf(picked)
        })
        try {
            shadowOf(activity).receiveResult(chooser.intent, resultCode, Intent().setData(picked))
        } finally {
            // Cleared in finally so the proxy never outlives this call.
            provider.set(null, null)
        }
        return received
    }

    @Test
    fun chosenFileGoesToThePage() {
        val picked = Uri.parse("content://media/external/images/media/7")
        // An OK result with a picked URI gives the page exactly that URI.
        assertArrayEquals(arrayOf(picked), chooseFile(Activity.RESULT_OK, picked))
    }

    @Test
    fun cancelledChooserGivesThePageNothing() {
        // The page gets null, not the empty starting array, so the callback did run.
        assertNull(chooseFile(Activity.RESULT_CANCELED, null))
    }

    /**
     * A permission request stub that records whether it was granted, with what, or denied.
     */
    private class PageAsks(private val wanted: Array<String>, private val origin: String = PORTAL) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin() = Uri.parse(origin)
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun portalPagesGetCameraAndMicrophoneOnly() {
        val activity = startMain()
        val chrome = shadowOf(activity.page).webChromeClient
        // A mix of camera, microphone and MIDI sysex: only camera and microphone are granted.
        val capture = PageAsks(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_MIDI_SYSEX))
        chrome.onPermissionRequest(capture)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE), capture.granted)

        // A request with nothing allowed is denied outright, not granted empty.
        val midi = PageAsks(arrayOf(PermissionRequest.RESOURCE_MIDI_SYSEX))
        chrome.onPermissionRequest(midi)
        assertTrue(midi.denied)
        assertNull(midi.granted)

        // A page from outside the portal is denied even the camera.
        val outside = PageAsks(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), "https://example.test/")
        chrome.onPermissionRequest(outside)
        assertTrue(outside.denied)
        assertNull(outside.granted)
    }
}
