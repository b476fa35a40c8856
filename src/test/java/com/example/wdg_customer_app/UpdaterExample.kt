/*
 * Prints each call's method, arguments and recorded replies without asserting anything; the
 * download call comes first, so the status call finds a stored id.
 */
package com.example.wdg_customer_app

import app.plugin.Caller
import channel.MethodInvocation
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

// The start: sends MainActivity the app-updater calls as the Flutter side would.
@RunWith(RobolectricTestRunner::class)
class UpdaterExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A real file, so installApk gets past its file check.
        val apk = File(activity.cacheDir, "update.apk").apply { writeText("apk") }
        for ((method, args) in listOf(
            "downloadApkViaDM" to mapOf("url" to "https://example.com/app.apk"),
            "getDownloadStatus" to mapOf(),
            "installApk" to mapOf("path" to apk.path))) {
            // A fresh Caller per call keeps each printed list to that call's own replies.
            val reply = Caller().also { activity.updater.onMethodCall(MethodInvocation(method, args), it) }
            println("$method $args -> ${reply.seen}")
        }
    }
}
