/*
 * Installs an APK file through a package installer session and queues downloads with the system
 * download manager. When installs from unknown sources are not allowed, installApk opens that
 * settings screen for this package and returns without installing. Otherwise it streams the file
 * into a new full-install session and commits it, asking for status to come back to this activity.
 * onNewIntent then launches the confirmation screen carried in that status intent.
 */
package com.example.wdg_customer_app

import android.app.Activity
import android.app.DownloadManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import app.plugin.DispatchingHandler
import installer.InstallResult
import java.io.File

// Its updater answers the Flutter side's app-updater calls.
class MainActivity : Activity() {
    @JvmField val updater = DispatchingHandler(1, this)

    fun installApk(path: String): InstallResult {
        val apk = File(path)
        // A missing file or a directory throws IllegalArgumentException before the permission
        // check.
        require(apk.isFile) { "APK not found: $path" }
        if (!packageManager.canRequestPackageInstalls()) {
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            return InstallResult.PERMISSION_REQUIRED
        }
        val installer = packageManager.packageInstaller
        val sessionId = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        val session = installer.openSession(sessionId)
        session.openWrite("update.apk", 0, apk.length()).use { out -> apk.inputStream().use { it.copyTo(out) } }
        // Using the session id as request code keeps each session's intent separate; mutability
        // lets the installer add its status extras.
        val callback = PendingIntent.getActivity(this, sessionId, Intent(this, MainActivity::class.java), PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        session.commit(callback.intentSender)
        // INSTALLED only means committed; the outcome arrives later through the intent.
        return InstallResult.INSTALLED
    }

    // The installer sends back the confirmation screen to start.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        @Suppress("DEPRECATION")
        intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { startActivity(it) }
    }

    fun enqueueDownload(url: String, fileName: String, title: String, description: String): Long {
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(title)
            .setDescription(description)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName)
        val id = (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        // Only the latest download is remembered, since each call overwrites both keys.
        getSharedPreferences("app_updater", MODE_PRIVATE).edit().putLong("dm_id", id).putString("dm_file", fileName).apply()
        return id
    }
}
