/*
 * Launches MainActivity once as a phone would, with a fixed Android ID and intent data taken from
 * the link system property, then prints the URL the WebView loaded. Unless firebase.project is
 * set, the stubs read stubs/firebase.json. If an update dialog appears, the test taps update and
 * prints the installer intent and the APK size.
 */
package com.bridavia.bridavia

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The README's start: MainActivity as a phone launches it, with intent data from the property link.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4086")
        val intent = Intent(app, MainActivity::class.java).setData(System.getProperty("link")?.let(Uri::parse))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        println("WebView loaded: " + shadowOf(activity.webView).lastLoadedUrl)

        // No dialog means that no newer version was offered, and the run ends here.
        val dialog = ShadowDialog.getLatestDialog() ?: return
        dialog.findViewById<View>(R.id.update).performClick()
        // Polls for up to about 10 s (200 × 50 ms), and firstOrNull leaves installer null rather
        // than failing.
        val installer = (1..200).asSequence().map { Thread.sleep(50); looper.idle(); shadowOf(activity).nextStartedActivity }
            .firstOrNull { it?.action == Intent.ACTION_INSTALL_PACKAGE }
        val apk = File(activity.filesDir, "bridavia.apk")
        println("Installer started: ${installer?.action} ${installer?.data} (${apk.length()} bytes)")
    }
}
