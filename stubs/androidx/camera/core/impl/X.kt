// Stand-in for CameraX's image reader and its listener.
package androidx.camera.core.impl

interface X {
    fun acquireLatestImage(): AutoCloseable?
}

interface W_2 {
    fun b(imageProxy: X)
}
