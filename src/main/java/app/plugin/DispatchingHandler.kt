/*
 * Routes many unrelated callback interfaces through one class, choosing behaviour by the integer
 * kind fixed at construction and treating target as whatever object that kind expects. One role
 * answers method-channel calls for app updates: installing an APK, enqueueing a download through
 * DownloadManager and polling its status from the stored download id. The other roles cover camera
 * image and surface callbacks, future completers, location and task listeners, view matching and
 * no-argument instance creation. Every method casts target without checking, so the kind and the
 * target type must be paired correctly; a mismatch throws ClassCastException when the callback
 * fires, not when the object is built.
 */
package app.plugin

import android.app.DownloadManager
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.Bitmap
import android.location.Location
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.view.View
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.SurfaceCallback
import bridge.ErrorForwarder
import bridge.ResultForwarder
import bridge.TextureHost
import callbacks.ValueCallback
import camera.FrameCounter
import camera.SurfaceRequestHolder
import camera.SurfaceSupplier
import channel.MessageReply
import channel.MethodHandler
import channel.MethodInvocation
import channel.MethodResult
import com.example.wdg_customer_app.MainActivity
import completion.CompleterResolver
import completion.ResultCompleter
import concurrent.DispatchingTask
import concurrent.SettableResult
import concurrent.SurfaceOutputHolder
import errors.LocationErrorCode
import functions.ValueFunction
import futures.FutureResult
import geolocation.LocationClient
import geolocation.ServiceStatusRequest
import installer.InstallResult
import instances.InstanceAllocator
import instances.InstanceFactory
import io.flutter.plugins.googlemaps.Messages
import io.flutter.view.TextureRegistry
import location.PositionCallback
import logging.AppLog
import mapping.MappedValue
import mapping.ValueMapper
import matching.ViewMatcher
import org.json.JSONException
import org.json.JSONObject
import reflection.ReflectionSupport
import resources.Releasable
import session.CompletionWaiter
import session.SessionUpdater
import session.ZslImageControl
import settings.LocationSettingsResult
import tasks.CompletionListener
import tasks.FailureListener
import tasks.PendingTask
import tasks.SuccessListener
import threads.MainThread
import transforms.AsyncTransform
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.Executor

// Each instance stands for one callback, selected by kind; target is what it works on.
class DispatchingHandler(@JvmField val kind: Int, @JvmField val target: Any) : ImageReaderProxy.OnImageAvailableListener, MessageReply, CompleterResolver, AsyncTransform, ValueFunction, ViewMatcher, CompletionListener, SuccessListener, FailureListener, MethodHandler, SurfaceSupplier, InstanceFactory {

    /**
     * Fixes kind to 14 and keeps only the producer as target, discarding host; getView relies on
     * target being this SurfaceProducer.
     */
    constructor(host: TextureHost, producer: TextureRegistry.SurfaceProducer) : this(14, producer)

    /**
     * Both applyAsync and apply ignore kind and delegate to a ValueMapper target, casting its
     * output to the type each interface returns, so a mapper yielding another type fails at the
     * cast.
     */
    override fun applyAsync(input: Any?): FutureResult? {
        return (target as ValueMapper).map(input) as FutureResult?
    }
    override fun apply(input: Any?): MappedValue? {
        return (target as ValueMapper).map(input) as MappedValue?
    }
    /**
     * Each of the three handled method names replies exactly once, with success or an error code;
     * any other name gets notImplemented.
     */
    override fun onMethodCall(call: MethodInvocation, result: MethodResult) {
        when (call.method) {
            "installApk" -> {
                // A missing argument collapses to the empty string, so absent and empty paths both
                // give INVALID_PATH.
                val path = call.argument<String?>("path") ?: ""
                if (path.isEmpty()) {
                    result.error("INVALID_PATH", "APK path is empty", null)
                } else {
                    try {
                        val installApkRequestResult = (target as MainActivity).installApk(path)
                        // INSTALLED replies true; PERMISSION_REQUIRED is sent as an error so the
                        // caller can ask the user for the unknown-sources permission and retry.
                        when (installApkRequestResult) {
                            InstallResult.INSTALLED ->
                                result.success(true)
                            InstallResult.PERMISSION_REQUIRED ->
                                result.error("PERMISSION_REQUIRED", "User must grant unknown sources install permission", null)
                        }
                    } catch (e: Exception) {
                        // Any exception from installApk becomes INSTALL_ERROR carrying its
                        // message, which may be null.
                        result.error("INSTALL_ERROR", e.message, null)
                    }
                }
            }
            "downloadApkViaDM" -> {
                val url = call.argument<String?>("url") ?: ""
                // Only url is required; file name, title and description fall back to fixed
                // defaults when absent.
                val fileName = call.argument<String?>("fileName") ?: "update.apk"
                val title = call.argument<String?>("title") ?: "App Update"
                val description = call.argument<String?>("description") ?: "Downloading update"
                if (url.isEmpty()) {
                    result.error("INVALID_URL", "Download URL is empty", null)
                } else {
                    try {
                        // The reply is the download id, which a later getDownloadStatus call can
                        // pass back as "id".
                        val id: Long = (target as MainActivity).enqueueDownload(url, fileName, title, description)
                        result.success(id)
                    } catch (e: Exception) {
                        result.error("DM_ERROR", e.message, null)
                    }
                }
            }
            "getDownloadStatus" -> {
                try {
                    val prefs: SharedPreferences = (target as MainActivity).getSharedPreferences("app_updater", Context.MODE_PRIVATE)
                    // An explicit id wins over the one saved under "dm_id"; -1 means no download
                    // is known. For example, a call with id 42 queries 42 even when the
                    // preferences hold another id.
                    val argId = (call.argument<Number?>("id")?.toLong() ?: prefs.getLong("dm_id", -1L))
                    if (argId == -1L) {
                        // Even with no download, the reply carries the same five keys as a real
                        // status, so the caller reads both the same way.
                        result.success(mapOf("status" to "unknown", "bytesSoFar" to 0L, "totalBytes" to 0L, "progress" to 0.0, "filePath" to ""))
                        return
                    }
                    val dm: DownloadManager = (target as MainActivity).getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    var status = "unknown"
                    var downloaded = 0L
                    var total = 0L
                    var filePathOut: String? = null
                    // A null cursor leaves every default in place, so the reply reports status
                    // unknown with zero bytes.
                    val cursor: Cursor? = dm.query(DownloadManager.Query().setFilterById(argId))

                    if (cursor != null) {
                        // use closes the cursor even if getColumnIndexOrThrow fails on a missing
                        // column; that failure reaches the outer catch as DM_STATUS_ERROR.
                        cursor.use {
                            // Filtering by a single id yields at most one row; an id
                            // DownloadManager no longer knows gives an empty cursor and status
                            // unknown.
                            if (it.moveToFirst()) {
                                val s = cursor.getInt(cursor.getColumnIndexOrThrow("status"))
                                downloaded = cursor.getLong(cursor.getColumnIndexOrThrow("bytes_so_far"))
                                total = cursor.getLong(cursor.getColumnIndexOrThrow("total_size"))
                                // Status codes outside the five listed map to "unknown".
                                status = when (s) {
                                    DownloadManager.STATUS_SUCCESSFUL -> "successful"
                                    DownloadManager.STATUS_FAILED -> "failed"
                                    DownloadManager.STATUS_RUNNING -> "running"
                                    DownloadManager.STATUS_PENDING -> "pending"
                                    DownloadManager.STATUS_PAUSED -> "paused"
                                    else -> "unknown"
                                }
                                // A file path is looked up only for successful downloads; every
                                // other status replies with an empty filePath.
                                if (s == DownloadManager.STATUS_SUCCESSFUL) {
                                    val uriStr = cursor.getString(cursor.getColumnIndexOrThrow("local_uri"))
                                    // Uri.path drops the scheme from the local URI, leaving a
                                    // plain filesystem path; a null column leaves filePathOut null
                                    // and triggers the fallback.
                                    filePathOut = uriStr?.let { Uri.parse(uriStr).path }
                                    // fall back to the file name stored when the download was enqueued
                                    if (filePathOut.isNullOrEmpty()) {
                                        // The fallback looks only in the app's external Downloads
                                        // directory and accepts the file only if it exists;
                                        // getExternalFilesDir may return null when external
                                        // storage is unavailable.
                                        val name = prefs.getString("dm_file", null)
                                        if (name != null) {
                                            val dir: File? = (target as MainActivity).getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                                            if (dir != null) {
                                                val f = File(dir, name)
                                                if (f.exists()) {
                                                    filePathOut = f.absolutePath
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Progress is a fraction, not a percentage: 512 of 2048 bytes gives 0.25. A
                    // total of zero or less yields 0.0 and avoids dividing by zero.
                    val progress: Double = if (total > 0L) downloaded.toDouble() / total.toDouble() else 0.0
                    val statusMap = mapOf("status" to status, "bytesSoFar" to downloaded, "totalBytes" to total, "progress" to progress, "filePath" to (filePathOut ?: ""))
                    result.success(statusMap)
                } catch (e: Exception) {
                    result.error("DM_STATUS_ERROR", e.message, null)
                }
            }
            else -> {
                result.notImplemented()
            }
        }
    }
    /**
     * A null message, or a JSONException from a missing or non-boolean "handled" key, leaves
     * handled false. The answer then goes to the KeyEventResponder held by the target's own
     * target, so target must be another DispatchingHandler.
     */
    override fun onEvent(message: Any?) {
        var handled = false
        if (message != null) {
            try {
                val json = message as JSONObject
                handled = json.getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        ((target as DispatchingHandler).target as KeyEventResponder).onResult(handled)
    }

    override fun onImageAvailable(imageReader: ImageReaderProxy) {
        when (kind) {
            // Images are not expected for this kind; the latest one is acquired only to be closed
            // so it does not keep a slot in the reader. An IllegalStateException while acquiring
            // is ignored.
            0 -> {
                try {
                    val imageProxy2 = imageReader.acquireLatestImage()
                    if (imageProxy2 != null) {
                        MainThread.check()
                        AppLog.error("CaptureNode",
                            "Discarding " + "ImageProxy which was inadvertently acquired: "
                                    + imageProxy2)
                        imageProxy2.close()
                    }
                } catch (e: IllegalStateException) {
                    // failures while discarding are ignored
                }
            }
            // The image is handed to the ring buffer, which takes ownership, so it is not closed
            // here. A failed acquire is logged and that frame is skipped.
            22 -> {
                val zslControlImpl = target as ZslImageControl
                try {
                    val imageProxy2 = imageReader.acquireLatestImage()
                    if (imageProxy2 != null) {
                        zslControlImpl.ringBuffer.enqueue(imageProxy2)
                    }
                } catch (ex: IllegalStateException) {
                    AppLog.warn("ZslControlImpl", "Failed to acquire latest image " + "IllegalStateException = ${ex.message}")
                }
            }
            else -> {
                // The pending count is raised under the shared lock, but the reader is passed on
                // outside it, so onImagesAvailable runs unlocked.
                val cameraX = target as FrameCounter
                synchronized(cameraX.lock) {
                    cameraX.pendingImages++
                }
                cameraX.onImagesAvailable(imageReader)
            }
        }
    }
    /**
     * target must be the SurfaceProducer stored by the secondary constructor. The callback is
     * registered and the size set before the surface is fetched, so the surface handed over
     * matches the request's resolution.
     */
    override fun getView(request: SurfaceRequestHolder) {
        val channels = target as TextureRegistry.SurfaceProducer
        val callback = SurfaceCallback(22, request)
        channels.setCallback(callback)
        val size = request.resolution
        channels.setSize(size.width, size.height)
        val surface = channels.getSurface()
        // Runnable::run as the executor runs the result callback directly on whatever thread
        // reports it; DispatchingCallback of kind 3 receives the surface.
        Executor(Runnable::run).let {
            request.provideSurface(surface, it, DispatchingCallback(3, surface))
        }
    }
    /**
     * Each branch either keeps the completer on the target or passes it on, then returns a label
     * that names the future.
     */
    override fun getResultListener(completer: ResultCompleter): Any? {
        return when (kind) {
            // Kind 2 stores the completer on the SettableResult, whose hash code appears in the
            // label.
            2 -> {
                        val settable = target as SettableResult
                        settable.completer = completer
                        "SettableFuture hashCode: ${settable.hashCode()}"
            }
            // Kind 3 keeps the completer as the output holder's close completer.
            3 -> {
                        (target as SurfaceOutputHolder).closeCompleter = completer

                        "SurfaceOutputImpl close future complete"
            }
            // Kind 20 does not store the completer; it is wrapped in a DispatchingTask of kind 23
            // and run on the updater's executor.
            20 -> {
                        val impl = target as SessionUpdater
                        val task = DispatchingTask(23, impl, completer)
                        impl.executor.execute(task)
                        "updateSessionConfigAsync"
            }
            else -> {
                        // Every other kind treats target as a CompletionWaiter and stores the
                        // completer on it.
                        val listener = target as CompletionWaiter
                        listener.completer = completer
                        "RequestCompleteListener[$listener]"
            }
        }
    }
    /**
     * Kind 9 ignores value and restarts updates with the client's stored request; kind 10 needs
     * value to be a Location; kind 15 forwards it unchanged; other kinds pass it to a
     * ValueCallback.
     */
    override fun onLocationChanged(value: Any?) {
        if (kind == 9) {
            val channelKey = target as LocationClient
            channelKey.startUpdates(channelKey.locationRequest)
        } else if (kind == 10) {
            (target as PositionCallback).onPosition(value as Location)
        } else if (kind == 15) {
            (target as ResultForwarder).forward(value)
        } else {
            (target as ValueCallback).accept(value)
        }
    }
    /**
     * target must be an array of Class objects; the view matches if it is an instance of any of
     * them, so an empty array matches nothing.
     */
    override fun matches(view: View): Boolean {
        val classes = target as Array<*>

        for (type in classes) {
            if ((type as Class<*>).isInstance(view)) {
                return true
            }
        }
        return false
    }

    /**
     * Kind 23 calls a no-argument constructor; any other kind allocates an instance of a Class
     * through InstanceAllocator.
     */
    override fun construct(): Any? {
        if (kind == 23) {
            val ctor = target as Constructor<*>
            try {
                return ctor.newInstance()
            } catch (e: InstantiationException) {
                throw RuntimeException("Failed to invoke constructor '" + ReflectionSupport.describe(ctor) + "' with no args", e)
            } catch (e: InvocationTargetException) {
                // The cause is unwrapped so the error carries what the constructor itself threw,
                // not the reflection wrapper.
                throw RuntimeException("Failed to invoke constructor '" + ReflectionSupport.describe(ctor) + "' with no args", e.cause)
            } catch (e: IllegalAccessException) {
                throw RuntimeException("Unexpected IllegalAccessException occurred (Gson 2.13.2). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.", e)
            }
        } else {
            val rawType = target as Class<*>
            try {
                val constructor = InstanceAllocator.instance
                return constructor.allocate(rawType)
            } catch (e: Exception) {
                // Any exception from the allocator is wrapped with the type name so the failing
                // class can be identified.
                throw RuntimeException("Unable to create instance of $rawType" + ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.", e)
            }
        }
    }

    /**
     * Kind 8 reports whether location services can be used; every other kind ignores the task and
     * closes the Releasable target.
     */
    override fun onLocationEvent(task: PendingTask) {

        if (kind == 8) {
            // A failed task and a null result both report locationServicesDisabled, so the caller
            // sees one error code for both.
            if (!task.isSuccessful()) {
                val code = LocationErrorCode.locationServicesDisabled
                val request = target as ServiceStatusRequest
                request.result.error(code.toString(), code.toDescription(), null)
            } else {
                val locationOptions = task.getResult() as LocationSettingsResult?
                if (locationOptions != null) {
                    val androidLocationOptions = locationOptions
                    val permissionAndroidOptions = androidLocationOptions.settings
                    val androidPermissionOptions = permissionAndroidOptions.states

                    // Missing state information counts as unusable and replies success(false)
                    // rather than an error.
                    val hasPermission = (androidPermissionOptions != null) && androidPermissionOptions.locationUsable

                    (target as ServiceStatusRequest).result.success(hasPermission)
                } else {
                    val code = LocationErrorCode.locationServicesDisabled
                    val request = target as ServiceStatusRequest
                    request.result.error(code.toString(), code.toDescription(), null)
                }
            }
        } else {
            (target as Releasable).close()
        }
    }

    /**
     * target must be a result expecting bytes; a null bitmap is reported as a snapshot failure.
     */
    fun onSnapshot(bitmap: Bitmap?) {
        @Suppress("UNCHECKED_CAST") val src = target as Messages.Result<ByteArray>
        if (bitmap == null)
            src.error(Messages.FlutterError("Snapshot failure", "Unable to take snapshot", null))
        else {
            val stream = ByteArrayOutputStream()
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            val data = stream.toByteArray()
            // The bitmap is recycled after compressing, so the caller must not use it after this
            // call.
            bitmap.recycle()
            src.success(data)
        }
    }

    override fun onError(exception: Exception) {
        // Kind 11 logs and reports errorWhileAcquiringPosition, dropping the exception's own
        // detail.
        if (kind == 11) {
            Log.e("Geolocator", "Error trying to get last the last known GPS location")
            ((target as PositionCallback).onError(LocationErrorCode.errorWhileAcquiringPosition))
        } else {
            // Other kinds forward the localized message, or the exception's string form when there
            // is no message.
            val error = exception.localizedMessage ?: exception.toString()
            val bridgeExceptionHandler = target as ErrorForwarder
            bridgeExceptionHandler.report(error)
        }

    }
}
