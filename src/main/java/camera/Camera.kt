/*
 * Holds a preview surface request until release, and pulls a counted number of images from a
 * reader; provideSurface must come before release for its callback to run.
 */
package camera

import android.util.Size
import android.view.Surface
import androidx.camera.core.impl.ImageReaderProxy
import callbacks.ValueCallback
import java.util.concurrent.Executor

interface SurfaceSupplier {
    fun getView(request: SurfaceRequestHolder)
}

class SurfaceRequestHolder(@JvmField val resolution: Size) {
    @JvmField var surface: Surface? = null
    private var onRelease: Runnable? = null

    fun provideSurface(surface: Surface, executor: Executor, onResult: ValueCallback) {
        this.surface = surface
        // Captures the parameter, not the field, so the callback still gets the surface after
        // release has cleared the field.
        onRelease = Runnable { executor.execute { onResult.accept(surface) } }
    }

    fun release() {
        surface = null
        onRelease?.run()
        onRelease = null
    }
}

// Takes as many images as are pending.
class FrameCounter {
    @JvmField val lock = Any()
    @JvmField var pendingImages = 0
    @JvmField val images = ArrayList<AutoCloseable>()

    fun onImagesAvailable(reader: ImageReaderProxy) {
        synchronized(lock) {
            while (pendingImages > 0) {
                // A null from the reader ends the loop early, leaving the rest of the count
                // pending.
                val image = reader.acquireLatestImage() ?: break
                pendingImages--
                images.add(image)
            }
        }
    }
}
