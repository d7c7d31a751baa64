/*
 * Robolectric tests for how MainActivity moves between portal pages: bottom tabs load their pages,
 * the WebViewClient callbacks keep the bar, selected tab, colours and loading state in step with
 * the page, the back key asks the page first, and a pull reloads. The client callbacks are called
 * directly with portal URLs, and the results are read from the WebView shadow.
 */
package com.aldedor.android

import android.graphics.Color
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    @Test
    fun tabsLoadTheirPages() {
        val activity = startMain()
        // Noon keeps the convert tab out of its late-evening block, which the next test shows.
        atLocalTime(12, 0) {
            // Home comes last because it starts selected, and reselecting a selected tab loads
            // nothing.
            for ((tab, page) in listOf(
                R.id.nav_methods to "my-payout-methods.html",
                R.id.nav_convert to "conversion.html",
                R.id.nav_upload to "upload-shareload-receipts.html",
                R.id.nav_more to "popup-menu.html",
                R.id.nav_home to "home.html"
            )) {
                activity.bottomNav.selectedItemId = tab
                assertEquals(PORTAL + page, shadowOf(activity.page).lastLoadedUrl)
            }
        }
    }

    @Test
    fun convertIsUnavailableFrom2350() {
        val activity = startMain()
        // At 23:55 the convert tab loads service-unavailable.html instead of conversion.html.
        atLocalTime(23, 55) { activity.bottomNav.selectedItemId = R.id.nav_convert }
        assertEquals(PORTAL + "service-unavailable.html", shadowOf(activity.page).lastLoadedUrl)
    }

    @Test
    fun selectedTabIsNotReloaded() {
        val activity = startMain()
        activity.bottomNav.selectedItemId = R.id.nav_methods
        // Moving within the tab before reselecting it shows that reselection leaves the current
        // page in place instead of loading the tab's own page.
        activity.page.loadUrl(PORTAL + "payout-details.html")
        activity.bottomNav.selectedItemId = R.id.nav_methods
        assertEquals(PORTAL + "payout-details.html", shadowOf(activity.page).lastLoadedUrl)
    }

    @Test
    fun pagesSetTheBarTabAndFinishLoading() {
        val activity = startMain()
        val client = shadowOf(activity.page).webViewClient
        // The conversion page hides the bottom bar as soon as it starts loading.
        client.onPageStarted(activity.page, PORTAL + "conversion.html", null)
        assertEquals(View.GONE, activity.bottomNav.visibility)
        // A history update to the methods page shows the bar again and selects the Methods tab.
        client.doUpdateVisitedHistory(activity.page, PORTAL + "my-payout-methods.html", false)
        assertEquals(View.VISIBLE, activity.bottomNav.visibility)
        assertEquals(R.id.nav_methods, activity.bottomNav.selectedItemId)
        // The commit callback also syncs the tab, here to More for popup-menu.html.
        client.onPageCommitVisible(activity.page, PORTAL + "popup-menu.html")
        assertEquals(R.id.nav_more, activity.bottomNav.selectedItemId)

        activity.bridge.showPullToRefresh()
        activity.bridge.showCenterLoading("Loading")
        // Page finish clears both the refresh spinner and the loading dialog.
        client.onPageFinished(activity.page, PORTAL + "popup-menu.html")
        assertFalse(activity.swipe.isRefreshing)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun receiptValidatorsDarkenTheNavigationBarOthersReset() {
        val activity = startMain()
        val client = shadowOf(activity.page).webViewClient
        client.onPageStarted(activity.page, PORTAL + "aldedor-smart-receipt-validator.html", null)
        // Receipt validator pages get a #004364 navigation bar.
        assertEquals(Color.parseColor("#004364"), activity.window.navigationBarColor)
        activity.bridge.setBrightnessFull()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Any other page sets the bar back to #f1f3f6 and drops the full brightness set above.
        client.onPageStarted(activity.page, PORTAL + "home.html", null)
        assertEquals(Color.parseColor("#f1f3f6"), activity.window.navigationBarColor)
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.window.attributes.screenBrightness)
    }

    @Test
    fun pinPagesFocusThePinInput() {
        val activity = startMain()
        shadowOf(activity.page).webViewClient.onPageFinished(activity.page, PORTAL + "enter-your-pin.html")
        // The focus script is posted, so the looper runs before the script and the keyboard are
        // checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("document.querySelector('.pin-input').focus();", shadowOf(activity.page).lastEvaluatedJavascript)
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
    }

    @Test
    fun backAsksThePageThenGoesBackThenLeaves() {
        val activity = startMain()
        val page = shadowOf(activity.page)
        page.pushEntryToHistory(PORTAL + "home.html")
        page.pushEntryToHistory(PORTAL + "my-payout-methods.html")

        activity.onBackPressed()
        // Each back press evaluates script in the page; the answer true means the page handled it,
        // so history is left alone.
        page.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals(0, page.goBackInvocations)

        activity.onBackPressed()
        // With false and history left, the page goes back one entry and the activity stays.
        page.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals(1, page.goBackInvocations)
        assertFalse(activity.isFinishing)

        page.setCanGoBack(false)
        activity.onBackPressed()
        // With no history and an answer other than true, the activity finishes.
        page.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pullReloadsWhereEnabled() {
        val activity = startMain()
        activity.bridge.enablePullToRefresh(true)
        assertTrue(activity.swipe.isEnabled)
        // SwipeRefreshLayout has no getter for its listener, so reflection fetches it to fire a
        // refresh as a swipe would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(activity.swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(activity.page).reloadInvocations)
    }
}
