/*
 * Runs MainActivity under Robolectric against the stubbed Firebase and Customer.io classes, then
 * checks each behaviour through the shadows of its WebView, activity and dialogs. Every test
 * starts with launch(), which writes a fresh project JSON, points firebase.project at it and
 * builds the activity with an optional deep link. The tests call the WebView clients directly with
 * page finishes, URL overrides, progress and auth requests, and the shadow records loads, reloads,
 * history moves and evaluated scripts. The identifier is read back from the stub's
 * SharedPreferences, so it outlives a second launch within one test.
 */
package com.bridavia.bridavia

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.WebResourceRequest
import android.widget.ProgressBar

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.sun.net.httpserver.HttpServer

import io.customer.messaginginapp.ModuleMessagingInApp
import io.customer.messaginginapp.type.InAppMessage
import io.customer.messagingpush.ModuleMessagingPushFCM
import io.customer.messagingpush.data.model.CustomerIOParsedPushPayload
import io.customer.sdk.CustomerIO

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val site = "https://bridavia.test"

    /**
     * Each call rewrites the Android ID and the project file before building, so a second launch
     * in one test sees the new values; version and update become version_code and update_url, and
     * an empty update gives an empty update_url.
     */
    private fun launch(link: String? = null, device: String = "device-1", version: Int = 1, update: String = ""): MainActivity {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, device)
        val project = File.createTempFile("firebase", ".json").apply { deleteOnExit() }
        project.writeText(
            """{"remoteConfig": {"black_list": "/login;/splash", "version_code": $version, "update_url": "$update"},
               "database": {"v3_url_93990": "$site"}}"""
        )
        // The Firebase stub reads this property on every call, so it must be set before the
        // activity is built.
        System.setProperty("firebase.project", project.path)
        val intent = Intent(app, MainActivity::class.java).setData(link?.let(Uri::parse))
        // setup() takes the activity through create, start, resume and visible, and idle() then
        // runs what those steps posted to the main looper.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Runs the tasks on the main looper that are due now, so delayed posts still wait.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun identifier() = CustomerIO.instance().diGraph.sitePreferenceRepository.getIdentifier()

    /**
     * These casts rely on MainActivity adding the push module first and the in-app module second,
     * and they throw ClassCastException otherwise.
     */
    private fun pushConfig() = (CustomerIO.instance().modules[0] as ModuleMessagingPushFCM).moduleConfig

    private fun inAppConfig() = (CustomerIO.instance().modules[1] as ModuleMessagingInApp).moduleConfig

    private val MainActivity.web get() = shadowOf(webView)

    private fun MainActivity.pageFinished(url: String) = web.webViewClient.onPageFinished(webView, url)

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startOpensTheSiteAndIdentifiesTheDeviceOnce() {
        val activity = launch()
        val permission = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), permission)
        assertEquals(site, activity.web.lastLoadedUrl)
        with(activity.webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && builtInZoomControls && !displayZoomControls)
        }
        assertEquals("device-1", identifier())

        launch(device = "device-2")
        assertEquals("device-1", identifier())
    }

    @Test
    fun deepLinkOpensItsPathOnTheSite() {
        assertEquals("$site?p=/some/path", launch("bridavia://url/some/path").web.lastLoadedUrl)
    }

    @Test
    fun firstDrawWaitsForAPageOutsideTheBlackList() {
        val activity = launch()
        val observer = activity.findViewById<View>(android.R.id.content).viewTreeObserver
        activity.pageFinished("$site/splash")
        // dispatchOnPreDraw returns true when a listener cancels the draw, so the black-listed
        // /splash keeps the screen undrawn and /home lets it through.
        assertTrue(observer.dispatchOnPreDraw())
        activity.pageFinished("$site/home")
        assertFalse(observer.dispatchOnPreDraw())
    }

    @Test
    fun menuReloadsAndGoesBackOrForwardOnlyWhenItCan() {
        val activity = launch()
        val web = activity.web
        val select = { id: Int -> assertTrue(activity.onOptionsItemSelected(RoboMenuItem(id))) }
        select(R.id.back)
        select(R.id.forward)
        // With an empty history, back and forward must not reach the WebView.
        assertEquals(0, web.goBackInvocations + web.goForwardInvocations)

        // Two entries leave the WebView on /news with one page behind it.
        web.pushEntryToHistory(site)
        web.pushEntryToHistory("$site/news")
        select(R.id.refresh)
        select(R.id.back)
        select(R.id.forward)
        assertEquals(listOf(1, 1, 1), listOf(web.reloadInvocations, web.goBackInvocations, web.goForwardInvocations))
    }

    @Test
    fun pullToRefreshReloadsUntilThePageFinishes() {
        val activity = launch()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        // SwipeRefreshLayout has no getter for its listener, so the private field is read by
        // reflection to fire a pull.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, activity.web.reloadInvocations)

        activity.pageFinished(site)
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun progressBarShowsTheLoadAndHidesAbove95() {
        val activity = launch()
        val bar = activity.findViewById<ProgressBar>(R.id.progress_bar)
        // At 40 the bar is shown and holds the value, and at 96, above 95, it is gone.
        activity.web.webChromeClient.onProgressChanged(activity.webView, 40)
        assertEquals(View.VISIBLE to 40, bar.visibility to bar.progress)
        activity.web.webChromeClient.onProgressChanged(activity.webView, 96)
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun socialLinksAndMailOpenOutsideTheRestStayInside() {
        val activity = launch()
        val started = { shadowOf(activity).nextStartedActivity }
        // Drains the intents started during launch, so started() afterwards returns only what the
        // links start.
        while (started() != null) Unit
        val open = { url: String -> activity.web.webViewClient.shouldOverrideUrlLoading(activity.webView, request(url)) }

        // A true result means the activity handled the link itself and did not let the WebView
        // load it.
        assertTrue(open("https://www.instagram.com/bridavia"))
        assertEquals(Intent.ACTION_VIEW to "https://www.instagram.com/bridavia", started().run { action to dataString })
        assertTrue(open("mailto:help@bridavia.test"))
        assertEquals(Intent.ACTION_SENDTO, started().action)
        assertFalse(open("$site/news"))
        assertNull(started())
    }

    @Test
    fun httpAuthIsAnsweredWithTheAppsUser() {
        val activity = launch()
        var answer: Pair<String?, String?>? = null
        val handler = object : HttpAuthHandler() {
            override fun proceed(username: String?, password: String?) {
                answer = username to password
            }
        }
        activity.web.webViewClient.onReceivedHttpAuthRequest(activity.webView, handler, "bridavia.test", "site")
        assertEquals("YOUR_HTTP_AUTH_USER" to "YOUR_HTTP_AUTH_PASSWORD", answer)
    }

    @Test
    fun lngCookieHidesThePopupsOnceAndNamesADigitsOnlyUser() {
        val activity = launch()
        val web = activity.web
        val cookies = CookieManager.getInstance()
        cookies.setCookie(site, "lng=en")
        // 12ab contains letters, so it must not become the identifier.
        cookies.setCookie(site, "ua=12ab")
        activity.pageFinished(site)
        // Answering the evaluated script with true makes the activity write the localStorage flag
        // that hides the popup.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals("localStorage.setItem('isNotificationPwaClosed', 'true')", web.lastEvaluatedJavascript)
        assertEquals("device-1", identifier())

        cookies.setCookie(site, "ua=12345")
        activity.pageFinished(site)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        // The same answer now leaves the cookie check as the last script, so the flag is written
        // only once.
        assertEquals("document.cookie.indexOf('lng=') != -1", web.lastEvaluatedJavascript)
        assertEquals("12345", identifier())

        // Sleeps 3.2 s of wall-clock time and then drains the main looper, so a script posted
        // about three seconds later can run.
        Thread.sleep(3200)
        idle()
        assertTrue(web.lastEvaluatedJavascript.contains("notification-download-app"))
    }

    @Test
    fun sessionRequestNamesTheUserThreeSecondsLater() {
        val activity = launch()
        CookieManager.getInstance().setCookie(site, "ua=777")
        // Intercepting the sessions URL does not name the user at once.
        activity.web.webViewClient.shouldInterceptRequest(activity.webView, request("$site/sessions/user/"))
        assertEquals("device-1", identifier())
        // No idle() follows the sleep, so the delayed identify must run without the main looper.
        Thread.sleep(3200)
        assertEquals("777", identifier())
    }

    @Test
    fun backKeyGoesBackInTheWebViewElseLeaves() {
        val activity = launch()
        activity.web.pushEntryToHistory(site)
        activity.web.pushEntryToHistory("$site/news")
        // With an entry behind it, back moves the WebView and the activity stays open.
        activity.onBackPressed()
        assertEquals(1, activity.web.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pushDeepLinkOpensMainActivityWithTheLink() {
        launch()
        val callback = pushConfig().notificationCallback!!
        // A bridavia link gives a stack whose first intent opens MainActivity with the link as its
        // data.
        val stack = callback.createTaskStackFromPayload(app, CustomerIOParsedPushPayload("bridavia://url/promo"))
        val intent = stack!!.editIntentAt(0)!!
        assertEquals(MainActivity::class.java.name to "bridavia://url/promo", intent.component!!.className to intent.dataString)
        assertNull(callback.createTaskStackFromPayload(app, CustomerIOParsedPushPayload("https://elsewhere.test")))
    }

    @Test
    fun inAppActionOpensItsPathOnTheSite() {
        val activity = launch()
        inAppConfig().eventListener!!.messageActionTaken(InAppMessage(), "https://elsewhere.test", "open")
        idle()
        assertEquals(site, activity.web.lastLoadedUrl)
        inAppConfig().eventListener!!.messageActionTaken(InAppMessage(), "bridavia://url/x", "open")
        idle()
        assertEquals("$site?p=/x", activity.web.lastLoadedUrl)
    }

    @Test
    fun newerVersionIsDownloadedAndInstalledOrPutOff() {
        launch()
        assertNull("no dialog without a newer version", ShadowDialog.getLatestDialog())

        // The 200,000 bytes cycle through all 256 byte values, so a truncated or shifted copy
        // fails the comparison.
        val apk = ByteArray(200_000) { it.toByte() }
        // Port 0 lets the system pick a free loopback port, which is read back through
        // server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/bridavia.apk") {
            it.sendResponseHeaders(200, apk.size.toLong())
            it.responseBody.use { body -> body.write(apk) }
        }
        server.start()
        try {
            val activity = launch(version = 2, update = "http://127.0.0.1:${server.address.port}/bridavia.apk")
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<View>(R.id.update).performClick()
            // Polls for up to about 10 s (500 × 20 ms), idling the looper each time, until the
            // installer intent appears; first() throws if it never does.
            val installer = (1..500).asSequence().map { Thread.sleep(20); idle(); shadowOf(activity).nextStartedActivity }
                .first { it?.action == Intent.ACTION_INSTALL_PACKAGE }
            // The APK reaches the installer through the app's file provider URI, not through a
            // file path.
            assertEquals("content://com.bridavia.bridavia.provider/files/bridavia.apk", installer?.dataString)
            val file = File(activity.filesDir, "bridavia.apk")
            // Waits up to about one more second for the file to reach its full length.
            repeat(50) { if (file.length() < apk.size) Thread.sleep(20) }
            assertArrayEquals(apk, file.readBytes())
            assertEquals(100, dialog.findViewById<ProgressBar>(R.id.update_bar).progress)

            dialog.findViewById<View>(R.id.later).performClick()
            assertFalse(dialog.isShowing)
        } finally {
            server.stop(0)
        }
    }
}
