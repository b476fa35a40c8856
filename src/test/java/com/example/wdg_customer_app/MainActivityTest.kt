/*
 * Drives MainActivity's updater with method calls under Robolectric and checks each reply, the
 * activities started, the queued download and the stored preferences. call builds an invocation
 * from key-value pairs and expects exactly one reply from a fresh Caller, where an error reads as
 * "code: message".
 */
package com.example.wdg_customer_app

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import app.plugin.Caller
import channel.MethodInvocation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))

    private fun call(method: String, vararg args: Pair<String, Any?>) =
        Caller().also { activity.updater.onMethodCall(MethodInvocation(method, mapOf(*args)), it) }.seen.single()

    @Test
    fun installApkAsksForThePermissionThenCommitsASession() {
        // Without a path the reply is INVALID_PATH; a file that doesn't exist gives INSTALL_ERROR,
        // and its text beyond the code is not checked.
        assertEquals("INVALID_PATH: APK path is empty", call("installApk"))
        assertTrue("${call("installApk", "path" to "/nowhere.apk")}".startsWith("INSTALL_ERROR: "))
        val apk = File(activity.filesDir, "update.apk").apply { writeText("apk") }.path
        // Denied permission must reply PERMISSION_REQUIRED and open the unknown-sources screen for
        // this package.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        assertEquals("PERMISSION_REQUIRED: User must grant unknown sources install permission", call("installApk", "path" to apk))
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:${activity.packageName}"), listOf(settings.action, settings.dataString))

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // With permission, the reply is true rather than the enum name.
        assertEquals(true, call("installApk", "path" to apk))
        // the session's status comes back with the confirmation to start
        val status = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, status.component!!.className)
        // newIntent reaches onNewIntent, which must start the Intent stored under EXTRA_INTENT.
        controller.newIntent(status.putExtra(Intent.EXTRA_INTENT, Intent("confirm")))
        assertEquals("confirm", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun downloadIsEnqueuedAndRemembered() {
        assertEquals("INVALID_URL: Download URL is empty", call("downloadApkViaDM"))
        val id = call("downloadApkViaDM", "url" to "http://host/a.apk", "fileName" to "a.apk", "title" to "Update") as Long
        val request = shadowOf(downloads.getRequest(id))
        // No description was passed, so "Downloading update" is the default the call must supply.
        assertEquals(listOf("Update", "Downloading update"), listOf(request.title, request.description))
        assertTrue(request.destination.path!!.endsWith("/Download/a.apk"))
        val prefs = activity.getSharedPreferences("app_updater", 0)
        assertEquals(listOf(id, "a.apk"), listOf(prefs.getLong("dm_id", -1), prefs.getString("dm_file", null)))
    }

    @Test
    fun downloadStatusFollowsTheDownload() {
        // With nothing stored, the status is unknown, with zero counts and an empty path.
        assertEquals("{status=unknown, bytesSoFar=0, totalBytes=0, progress=0.0, filePath=}", "${call("getDownloadStatus")}")
        // Only a url is given here; the stored id then serves later calls that pass none.
        val id = call("downloadApkViaDM", "url" to "http://host/a.apk") as Long
        val request = downloads.getRequest(id)
        shadowOf(request).apply { status = DownloadManager.STATUS_RUNNING; bytesSoFar = 25; totalSize = 100 }
        // 25 of 100 bytes gives progress 0.25.
        assertEquals("{status=running, bytesSoFar=25, totalBytes=100, progress=0.25, filePath=}", "${call("getDownloadStatus")}")

        shadowOf(request).apply { status = DownloadManager.STATUS_SUCCESSFUL; bytesSoFar = 100 }
        // Passing the id explicitly finds the same download; success gives progress 1.0 and the
        // request's local path.
        val done = call("getDownloadStatus", "id" to id) as Map<*, *>
        assertEquals(listOf("successful", 1.0, shadowOf(request).destination.path), listOf(done["status"], done["progress"], done["filePath"]))
        // no local path: the file under the stored name
        request.setDestinationUri(Uri.parse("content:"))
        // update.apk is the file name stored when the download call gave none.
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk").apply { writeText("apk") }
        assertEquals(file.path, (call("getDownloadStatus") as Map<*, *>)["filePath"])

        // checkForUpdate is not handled, so the reply is notImplemented.
        assertEquals("notImplemented", call("checkForUpdate"))
    }
}
