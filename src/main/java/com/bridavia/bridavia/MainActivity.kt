/*
 * Hosts a single WebView whose behaviour is driven by remote data. Firebase Remote Config supplies
 * a URL black list, a version code and an update link, and the Realtime Database supplies the base
 * URL. onCreate fetches the config, sets up Customer.io push and in-app messaging, identifies the
 * device, then loads the page through webViewSetup. Drawing stays blocked until a finished page
 * falls outside the black list. Later page events drive cookie-based identification and one-time
 * hiding of in-page banners, and a dialog can download a newer APK and hand it to the installer.
 */
package com.bridavia.bridavia

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig

import io.customer.messaginginapp.MessagingInAppModuleConfig
import io.customer.messaginginapp.ModuleMessagingInApp
import io.customer.messaginginapp.type.InAppEventListener
import io.customer.messaginginapp.type.InAppMessage
import io.customer.messagingpush.MessagingPushModuleConfig
import io.customer.messagingpush.ModuleMessagingPushFCM
import io.customer.messagingpush.data.communication.CustomerIOPushNotificationCallback
import io.customer.messagingpush.data.model.CustomerIOParsedPushPayload
import io.customer.sdk.CustomerIO
import io.customer.sdk.data.model.Region
import io.customer.sdk.util.CioLogLevel

import java.io.File
import java.util.Timer
import java.util.TimerTask

import kotlin.concurrent.thread
import kotlin.math.roundToInt

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import okio.buffer
import okio.sink

/**
 * Compile-time switch: when true, onCreate compares the remote version_code with the installed one
 * and may offer the update dialog.
 */
const val PARTNER = true

class MainActivity : AppCompatActivity(), CustomerIOPushNotificationCallback, InAppEventListener {
    private lateinit var swipeContainer: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    /**
     * Assigned only in webViewSetup, which runs after both remote reads succeed. The menu, back
     * and in-app handlers use it directly, so they depend on that having happened.
     */
    lateinit var webView: WebView
    /**
     * Becomes true once initializeId has sent a numeric cookie id to Customer.io. Together with
     * initializedPopUp it lets onPageFinished skip its JavaScript work.
     */
    private var initializedId = false
    /**
     * Set once the banner hiding has been scheduled and the localStorage flag written, so that
     * work happens once per activity.
     */
    private var initializedPopUp = false
    /**
     * Gate for the pre-draw listener: it stays false, and the screen stays undrawn, until
     * onPageFinished sees a URL containing no black-list entry. Nothing sets it back to false.
     */
    private var redirected = false
    /**
     * Base address read from the Realtime Database. messageActionTaken builds links from it, so it
     * must be set before an in-app action arrives.
     */
    private lateinit var url: String
    override fun onNotificationComposed(
        payload: CustomerIOParsedPushPayload,
        builder: NotificationCompat.Builder
    ) {
        super.onNotificationComposed(payload, builder)
    }

    /**
     * Hands bridavia.apk from filesDir to the system installer through a content URI from the
     * authority packageName + ".provider". The read grant lets the installer open that URI. It is
     * called from the download listener when the stream ends.
     */
    fun installApk() {
        val toInstall = File(filesDir, "bridavia.apk")
        val apkUri = FileProvider.getUriForFile(applicationContext, applicationContext.packageName + ".provider",  toInstall)
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        startActivity(intent)
    }

    override fun createTaskStackFromPayload(
        context: Context,
        payload: CustomerIOParsedPushPayload
    ): TaskStackBuilder? {
        return if (payload.deepLink.toString().startsWith("bridavia://url")) {
            val intent = Intent(this, MainActivity::class.java)
            intent.data = Uri.parse(payload.deepLink)
            TaskStackBuilder
                .create(context)
                .addNextIntent(intent)
        } else {
            null
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        return true
    }

    /**
     * Refresh, back and forward act on the WebView and report the item as handled. Back and
     * forward do nothing at the ends of history, and any other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.refresh -> {
                webView.reload()
            }
            R.id.back -> {
                if (webView.canGoBack()) {
                    webView.goBack()
                }
            }
            R.id.forward -> {
                if (webView.canGoForward()) {
                    webView.goForward()
                }
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.setDisplayShowTitleEnabled(false)

        setContentView(R.layout.activity_main)

        // Hold back drawing until a page outside the black list has loaded
        val content: View = findViewById(android.R.id.content)
        // Returning false from onPreDraw cancels each frame, so nothing is drawn until redirected
        // is true. The listener then removes itself so that later frames draw normally.
        content.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    return if (redirected) {
                        content.viewTreeObserver.removeOnPreDrawListener(this)
                        true
                    } else {
                        false
                    }
                }
            }
        )

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions skip
        // the request. The result callback is empty, and the app carries on either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val requestPermissionLauncher =
                registerForActivityResult(
                    ActivityResultContracts.RequestPermission()
                ) { }

            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        val remoteConfig = Firebase.remoteConfig

        // Everything below, including SDK setup and the page load, runs only after the config has
        // been fetched and activated successfully.
        remoteConfig.fetchAndActivate()
            .addOnSuccessListener {
                // Entries are separated by semicolons: "a.com;b.com" gives two substrings that
                // onPageFinished tests against each finished URL.
                val listBlackUrl: Array<String> = remoteConfig.getString("black_list").split(";").toTypedArray()

                val builder = CustomerIO.Builder(
                    siteId = "YOUR_CUSTOMERIO_SITE_ID",
                    apiKey = "YOUR_CUSTOMERIO_API_KEY",
                    region = Region.EU,
                    application = this.application
                )
                    .autoTrackScreenViews(false)
                    .autoTrackDeviceAttributes(true)
                    .setLogLevel(CioLogLevel.DEBUG)

                val pushConfig = MessagingPushModuleConfig.Builder()
                pushConfig.setNotificationCallback(this)
                pushConfig.setRedirectDeepLinksToOtherApps(true)
                builder.addCustomerIOModule(ModuleMessagingPushFCM(pushConfig.build()))

                val inAppConfig = MessagingInAppModuleConfig.Builder()
                inAppConfig.setEventListener(this)

                // This chained build() must run before the CustomerIO.instance() calls that
                // follow.
                builder.addCustomerIOModule(ModuleMessagingInApp(inAppConfig.build())).build()

                // With no stored identifier, the device's ANDROID_ID becomes the profile id,
                // tagged open_app. A later numeric cookie id from initializeId identifies the
                // profile again.
                if (CustomerIO.instance().diGraph.sitePreferenceRepository.getIdentifier() == null) {
                    val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                    CustomerIO.instance().identify(
                        identifier = androidId,
                        attributes = mapOf("open_app" to true)
                    )
                }

                val database = Firebase.database
                val myRef = database.getReference("v3_url_93990")
                myRef.get()
                    .addOnSuccessListener {
                        // The node's value is cast to String, so a missing or non-string value
                        // throws here instead of loading a page.
                        url = it.value as String
                        val data = intent.data?.toString().orEmpty()
                        val startUrl = if (data.startsWith("bridavia://url")) {
                            val path = data.replace("bridavia://url", "")
                            "${url}?p=$path"
                        } else {
                            url
                        }

                        webViewSetup(startUrl, listBlackUrl)
                    }

                // This check does not wait for the database read. A remote version_code above the
                // installed long version code opens the update dialog, whose Update button starts
                // the download and whose Later button only closes it.
                if (PARTNER && remoteConfig.getLong("version_code") >
                    PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
                ) {
                    val view = layoutInflater.inflate(R.layout.dialog_update, null)
                    val dialog = AlertDialog.Builder(this).setView(view).show()
                    view.findViewById<View>(R.id.update).setOnClickListener {
                        downloadUpdate(view.findViewById(R.id.update_bar), remoteConfig, it)
                    }
                    view.findViewById<View>(R.id.later).setOnClickListener { dismissDialog(dialog, it) }
                }
            }
    }

    /**
     * Downloads update_url into bridavia.apk in filesDir on a new thread, showing progress on bar
     * and starting installation when the stream ends.
     */
    private fun downloadUpdate(
        bar: ProgressBar,
        remoteConfig: FirebaseRemoteConfig,
        view: View
    ) {
        val listener: ProgressListener = object: ProgressListener {
            override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {
                // Percentage of the declared length: 512 of 2048 bytes gives 25. The listener runs
                // on the download thread, so view changes are posted to the UI thread.
                val progress = (bytesRead.toFloat() / contentLength * 100).roundToInt()
                runOnUiThread {
                    bar.visibility = View.VISIBLE
                    bar.progress = progress
                }
                if (done) {
                    runOnUiThread {
                        bar.visibility = View.GONE
                    }
                    // The end-of-stream read happens inside writeAll below, so installation is
                    // started from the download thread during that call.
                    installApk()
                }
            }
        }

        // The network interceptor wraps every response body in DownloadProgressBody, so reads made
        // by the download thread feed the listener.
        val client = OkHttpClient.Builder()
            .addNetworkInterceptor { chain ->
                val request = chain.request()
                val originalResponse: Response = chain.proceed(request)
                val body = originalResponse.body
                if (body != null) {
                    originalResponse.newBuilder()
                        .body(
                            DownloadProgressBody(body, listener)
                        )
                        .build()
                } else {
                    originalResponse
                }
            }
            .build()

        thread {
            val url = remoteConfig.getString("update_url")

            val request = Request.Builder()
                .url(url)
                .build()

            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                throw Error("Request failed")
            }
            val toInstall = File(filesDir, "bridavia.apk")

            // The whole body is pulled through the progress source into the file, replacing any
            // earlier download. The source is closed after use.
            response.body?.source()?.use { source ->
                val sink = toInstall.sink().buffer()
                sink.writeAll(source)
                sink.close()
            }
        }
    }

    private fun dismissDialog(
        dialog: AlertDialog,
        view: View
    ) {
        dialog.dismiss()
    }

    /**
     * Reads the WebView cookies for url and identifies the profile with the value of any pair
     * containing ua whose value is all digits. For example, " ua=48213" splits on '=' to give
     * 48213, which is sent. Each matching pair makes its own identify call, and a blank cookie
     * string returns early.
     */
    fun initializeId(url: String?) {
        val cookie = CookieManager.getInstance().getCookie(url)
        if (cookie.isNullOrBlank()) {
            return
        }
        val cookieList = cookie.split(";")
        var id = ""
        for (pair in cookieList) {
            if (pair.contains("ua")) {
                id = pair.split("=")[1]

                if (id.all { it.isDigit() }) {
                    CustomerIO.instance().identify(id)
                    initializedId = true
                }
            }
        }
    }

    private fun webViewSetup(url: String, blackList: Array<String>) {
        webView = findViewById(R.id.web_view)
        swipeContainer = findViewById(R.id.swipe_container)
        progressBar = findViewById(R.id.progress_bar)

        // Sets the pull distance before a refresh fires. The resulting reload ends in
        // onPageFinished, which clears the spinner.
        swipeContainer.setDistanceToTriggerSync(300)

        swipeContainer.setOnRefreshListener {
            webView.reload()
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedHttpAuthRequest(
                view: WebView?,
                handler: HttpAuthHandler,
                host: String?,
                realm: String?
            ) {
                // Every HTTP auth challenge, for any host or realm, is answered with the same
                // fixed credentials.
                handler.proceed("YOUR_HTTP_AUTH_USER", "YOUR_HTTP_AUTH_PASSWORD")
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val host = request?.url?.host
                return if (!host.isNullOrBlank()) {
                    val specialSites = arrayOf(
                        "instagram.com",
                        "t.me",
                        "viber.com",
                        "twitter.com"
                    )
                    var isRedirect = false
                    for (site in specialSites) {
                        if (host.contains(site)) {
                            isRedirect = true
                            break
                        }
                    }
                    if (isRedirect) {
                        val openLinkIntent = Intent(Intent.ACTION_VIEW, request?.url)
                        startActivity(openLinkIntent)
                        true
                    } else {
                        super.shouldOverrideUrlLoading(view, request)
                    }
                } else {
                    if (request?.url.toString().startsWith("mailto:")) {
                        val sendMailIntent = Intent(Intent.ACTION_SENDTO).setData(request?.url)
                        startActivity(sendMailIntent)
                        true
                    } else {
                        super.shouldOverrideUrlLoading(view, request)
                    }
                }
            }

            // Until redirected is set, each finished URL is checked for any black-list substring.
            // The first URL free of all of them sets redirected, which lets the screen draw.
            override fun onPageFinished(view: WebView?, url: String?) {
                if (!redirected && url != null) {
                    var found = false
                    for (blocked in blackList) {
                        if (url.contains(blocked)) {
                            found = true
                            break
                        }
                    }

                    if (!found) {
                        redirected = true
                    }
                }

                if (initializedId && initializedPopUp) {
                    swipeContainer.isRefreshing = false
                    super.onPageFinished(view, url)
                    return
                }


                if (view != null) {
                    val hasLanguageCookie = "document.cookie.indexOf('lng=') != -1"
                    // The JavaScript result arrives as JSON text, so a true boolean comes back as
                    // the string "true". The callback runs after this method has returned.
                    view.evaluateJavascript(hasLanguageCookie) { res ->
                        if (res == "true") {
                            if (!initializedPopUp) {
                                // After 3000 ms on a Timer thread, the hiding is posted back to
                                // the WebView. Only the first element of each class is hidden, and
                                // the flags set below keep this scheduling to once.
                                Timer().schedule(
                                    object : TimerTask() {
                                        override fun run() {
                                            webView.post {
                                                val hidePwaNotification = "document.getElementsByClassName('home-notification-pwa')[0].style.display = 'none';"
                                                view.evaluateJavascript(hidePwaNotification, null)
                                                val hideDownloadNotification = "document.getElementsByClassName('notification-download-app')[0].style.display = 'none';"
                                                view.evaluateJavascript(hideDownloadNotification, null)
                                            }
                                        }
                                    },
                                    3000
                                )
                                view.evaluateJavascript("localStorage.setItem('isNotificationPwaClosed', 'true')", null)
                                initializedPopUp = true
                            }

                            initializeId(url)
                        }
                    }
                }

                swipeContainer.isRefreshing = false
                super.onPageFinished(view, url)
            }

            // For requests ending in /sessions/user, with or without a trailing slash,
            // initializeId runs 3000 ms later on a Timer thread, using the request URL for the
            // cookie lookup. Returning the superclass result lets the request load normally.
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                val url = request?.url.toString()

                if (url.endsWith("/sessions/user") || url.endsWith("/sessions/user/")) {
                    Timer().schedule(
                        object : TimerTask() {
                            override fun run() {
                               initializeId(url)
                            }
                        },
                        3000
                    )
                }

                return super.shouldInterceptRequest(view, request)
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                if (newProgress > 95) {
                    progressBar.visibility = View.GONE
                } else {
                    progressBar.visibility = View.VISIBLE
                    progressBar.progress = newProgress
                }
                super.onProgressChanged(view, newProgress)
            }
        }

        webView.loadUrl(url)
        // JavaScript and DOM storage are needed for the cookie check, the localStorage write and
        // the banner hiding in onPageFinished.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.setBuiltInZoomControls(true)
        webView.settings.setDisplayZoomControls(false)
    }

    /**
     * Back walks the WebView history first and leaves through the dispatcher only when there is no
     * history left.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    /**
     * Errors, dismissals and displays of in-app messages are ignored.
     */
    override fun errorWithMessage(message: InAppMessage) {
    }

    override fun messageActionTaken(
        message: InAppMessage,
        actionValue: String,
        actionName: String
    ) {
        if (actionValue.startsWith("bridavia://url")) {
            val path = actionValue.replace("bridavia://url", "")

            webView.post {
                webView.loadUrl("${url}?p=$path")
            }
        }
    }

    override fun messageDismissed(message: InAppMessage) {
    }

    override fun messageShown(message: InAppMessage) {
    }
}
