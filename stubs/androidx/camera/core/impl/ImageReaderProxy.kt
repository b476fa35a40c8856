// Stand-in for CameraX's image reader and its listener.
package androidx.camera.core.impl

interface ImageReaderProxy {
    fun acquireLatestImage(): AutoCloseable?

    interface OnImageAvailableListener {
        fun onImageAvailable(imageReader: ImageReaderProxy)
    }
}
