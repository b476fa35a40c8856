/*
 * Checks DispatchingHandler, whose behavior is chosen by the kind number given with its target.
 * Each test builds handlers of given kinds over small fakes and asserts what reaches them. Caller
 * records every call it receives in seen, in order, so most assertions compare that list. Image
 * records being closed, Reader hands out its images once each, and Task fixes a task's outcome.
 */
package app.plugin

import android.graphics.Bitmap
import android.location.*
import android.os.Looper
import android.util.Size
import android.widget.*
import androidx.camera.core.impl.ImageReaderProxy
import bridge.*
import callbacks.ValueCallback
import camera.*
import channel.MethodResult
import completion.ResultCompleter
import concurrent.*
import errors.LocationErrorCode
import futures.FutureResult
import geolocation.*
import io.flutter.plugins.googlemaps.Messages
import io.flutter.view.TextureRegistry
import location.PositionCallback
import mapping.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import resources.Releasable
import session.*
import settings.LocationSettingsResult
import settings.LocationSettingsResult.States
import tasks.PendingTask

// Plays the callers that hand interfaces in.
class Caller : MethodResult, KeyEventResponder, PositionCallback, ResultForwarder, ValueCallback, ErrorForwarder, Releasable, ValueMapper, Messages.Result<Any?> {
    @JvmField val seen = ArrayList<Any?>()
    override fun success(result: Any?) { seen.add(result) }
    override fun error(code: String, message: String?, details: Any?) { seen.add("$code: $message") }
    override fun notImplemented() { seen.add("notImplemented") }
    override fun onResult(handled: Boolean) { seen.add(handled) }
    override fun onPosition(location: Location) { seen.add(location) }
    override fun onError(code: LocationErrorCode) { seen.add(code) }
    override fun forward(value: Any?) { seen.add("forwarded $value") }
    override fun accept(value: Any?) { seen.add("accepted $value") }
    override fun report(error: String) { seen.add(error) }
    override fun close() { seen.add("closed") }
    /**
     * Records the input and always returns the shared Mapped object, which is both a MappedValue
     * and a FutureResult, so one answer serves both apply and applyAsync.
     */
    override fun map(input: Any?) = Mapped.also { seen.add(input) }
    override fun error(error: Throwable) { seen.add(error) }
    object Mapped : MappedValue, FutureResult
}

class Image : AutoCloseable {
    @JvmField var closed = false
    override fun close() { closed = true }
}

class Reader(vararg images: Image) : ImageReaderProxy {
    private val queue = ArrayDeque(images.toList())
    override fun acquireLatestImage() = queue.removeFirstOrNull()
}

class Task(private val successful: Boolean, private val result: Any?) : PendingTask {
    override fun isSuccessful() = successful
    override fun getResult() = result
}

@RunWith(RobolectricTestRunner::class)
class DispatchingHandlerTest {
    private val caller = Caller()
    private val handler = DispatchingHandler(0, caller)

    @Test
    fun keyEventReplySaysWhetherItWasHandled() {
        // The outer handler's target is a handler over caller; the handled flag reaches onResult,
        // and a reply without the flag counts as false.
        DispatchingHandler(0, handler).onEvent(JSONObject().put("handled", true))
        DispatchingHandler(0, handler).onEvent(JSONObject())
        assertEquals(listOf(true, false), caller.seen)
    }

    @Test
    fun imageAvailableDiscardsKeepsOrTakesFrames() {
        val images = List(4) { Image() }
        // Kind 0 with a plain target takes the image and closes it.
        DispatchingHandler(0, Any()).onImageAvailable(Reader(images[0]))
        val zsl = ZslImageControl(2)
        // Kind 22 adds each image to a ring buffer of capacity 2, so the third image pushes out
        // and closes images[1].
        images.drop(1).forEach { DispatchingHandler(22, zsl).onImageAvailable(Reader(it)) }
        assertEquals(images.drop(2), zsl.ringBuffer.images.toList())
        assertEquals(listOf(true, true, false, false), images.map { it.closed })

        val counter = FrameCounter()
        val reader = Reader(*images.toTypedArray())
        // Three kind 1 calls take exactly the first three images and leave none pending; the
        // fourth stays in the reader.
        repeat(3) { DispatchingHandler(1, counter).onImageAvailable(reader) }
        assertEquals(images.take(3), counter.images)
        assertEquals(0, counter.pendingImages)
    }

    @Test
    fun previewSurfaceReachesTheRequestAndIsReleasedOnCleanup() {
        val supplier = TextureHost(TextureRegistry()).createSurfaceSupplier() as DispatchingHandler
        val producer = supplier.target as TextureRegistry.SurfaceProducer
        val request = SurfaceRequestHolder(Size(640, 480))
        // getView must size the producer to the request's resolution and give the request a
        // surface.
        supplier.getView(request)
        assertEquals(listOf(640, 480), listOf(producer.width, producer.height))
        val surface = request.surface!!
        // The test fires cleanup itself; the assertion needs the release this triggers to finish
        // before the call returns, because no looper is idled.
        producer.callback!!.onSurfaceCleanup()
        assertFalse(surface.isValid)
    }

    @Test
    fun completerIsHeldOrCompletedWithTheAppliedConfig() {
        val completer = ResultCompleter()
        val settable = SettableResult()
        val output = SurfaceOutputHolder()
        val waiter = CompletionWaiter()
        // Kinds 2, 3 and 4 each return a label string and, per the next assertion, store the
        // completer on their target.
        assertEquals(listOf("SettableFuture hashCode: ${settable.hashCode()}", "SurfaceOutputImpl close future complete", "RequestCompleteListener[$waiter]"),
            listOf(settable, output, waiter).mapIndexed { i, it -> DispatchingHandler(i + 2, it).getResultListener(completer) })
        assertEquals(listOf(completer, completer, completer), listOf(settable.completer, output.closeCompleter, waiter.completer))

        val tasks = ArrayList<Runnable>()
        val updater = SessionUpdater(tasks::add).apply { sessionConfig = "preview" }
        // Kind 20 returns a label and hands work to the updater's executor, here a list, so
        // exactly one task must be queued; running it completes the completer with "preview".
        assertEquals("updateSessionConfigAsync", DispatchingHandler(20, updater).getResultListener(completer))
        tasks.single().run()
        assertEquals(listOf(true, "preview", "preview"), listOf(completer.isDone, completer.value, updater.appliedConfig))
    }

    @Test
    fun mappingHandsOnTheMappersValue() {
        // Kind 0 hands the input to Caller's map and returns its result.
        assertSame(Caller.Mapped, handler.apply("a"))
        assertSame(Caller.Mapped, handler.applyAsync("b"))
        assertEquals(listOf("a", "b"), caller.seen)
    }

    @Test
    fun locationSuccessStartsUpdatesOrHandsTheValueOn() {
        val manager = getApplication().getSystemService(LocationManager::class.java)!!
        val request = LocationRequest.Builder(1000).setMinUpdateDistanceMeters(5f).build()
        // Kind 9 over a LocationClient starts GPS updates with the client's own request, even
        // though the value passed is null.
        DispatchingHandler(9, LocationClient(manager, request, caller)).onLocationChanged(null)
        val asked = shadowOf(manager).getLocationRequests("gps").single()
        assertEquals(listOf(1000L, 5f), listOf(asked.intervalMillis, asked.minUpdateDistanceMeters))
        val fix = Location("gps").apply { latitude = 52.5 }
        shadowOf(manager).simulateLocation(fix)
        // Idling the main looper delivers the simulated fix to the client, which passes it to
        // caller first.
        shadowOf(Looper.getMainLooper()).idle()
        // Kind 10 passes a location to onPosition, kind 15 forwards the value, and kind 0 accepts
        // it.
        DispatchingHandler(10, caller).onLocationChanged(fix)
        DispatchingHandler(15, caller).onLocationChanged(1)
        handler.onLocationChanged(2)
        assertEquals(listOf(fix, fix, "forwarded 1", "accepted 2"), caller.seen)
    }

    @Test
    fun locationCompletionAnswersTheServiceStatus() {
        fun status(task: PendingTask) = Caller().also { DispatchingHandler(8, ServiceStatusRequest(it)).onLocationEvent(task) }.seen.single()
        fun settings(states: States?) = LocationSettingsResult(LocationSettingsResult.Settings(states))
        // Present and usable gives true, present but unusable gives false, and null states give
        // false; a failed task or a null result gives the disabled error.
        assertEquals(listOf(true, false), listOf(States(true, true), States(true, false)).map { status(Task(true, settings(it))) })
        assertEquals(false, status(Task(true, settings(null))))
        val disabled = "locationServicesDisabled: ${LocationErrorCode.locationServicesDisabled.toDescription()}"
        assertEquals(listOf(disabled, disabled), listOf(status(Task(false, null)), status(Task(true, null))))

        // With kind 0, a successful task carrying null closes the Caller as a Releasable.
        handler.onLocationEvent(Task(true, null))
        assertEquals(listOf("closed"), caller.seen)
    }

    @Test
    fun locationFailureIsReported() {
        // Kind 11 reports errorWhileAcquiringPosition without the exception's text; kind 0 passes
        // only the message.
        DispatchingHandler(11, caller).onError(Exception("no fix"))
        handler.onError(Exception("timed out"))
        assertEquals(listOf(LocationErrorCode.errorWhileAcquiringPosition, "timed out"), caller.seen)
    }

    @Test
    fun viewMatcherMatchesListedClasses() {
        // TextView, Button's superclass, is not listed, so it doesn't match.
        val matcher = DispatchingHandler(0, arrayOf(Button::class.java, ImageView::class.java))
        assertEquals(listOf(true, false), listOf(Button(getApplication()), TextView(getApplication())).map(matcher::matches))
    }

    class Made { @JvmField var built = true }
    class Broken { init { throw IllegalStateException("broken") } }

    @Test
    fun constructsThroughTheConstructorOrWithoutOne() {
        assertTrue((DispatchingHandler(23, Made::class.java.getConstructor()).construct() as Made).built)
        val failure = assertThrows(RuntimeException::class.java) { DispatchingHandler(23, Broken::class.java.getConstructor()).construct() }
        // The message names the class and its parameter list; the cause is the initializer's own
        // exception, not a reflection wrapper.
        assertEquals("Failed to invoke constructor '${Broken::class.java.name}()' with no args", failure.message)
        assertEquals("broken", failure.cause!!.message)
        // Kind 0 over a class allocates without a constructor, so built keeps the default false.
        assertFalse((DispatchingHandler(0, Made::class.java).construct() as Made).built)
    }

    @Test
    fun mapSnapshotAnswersPngBytesOrTheError() {
        handler.onSnapshot(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        handler.onSnapshot(null)
        // Only the first four bytes of the encoded bitmap are compared, against a fixed prefix.
        assertArrayEquals(byteArrayOf(-119, 80, 78, 71), (caller.seen[0] as ByteArray).copyOf(4))
        val error = caller.seen[1] as Messages.FlutterError
        assertEquals(listOf("Snapshot failure", "Unable to take snapshot"), listOf(error.code, error.message))
    }
}
