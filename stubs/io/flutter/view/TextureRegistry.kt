// Stand-in for the Flutter engine's texture registry.
package io.flutter.view

import android.graphics.SurfaceTexture
import android.view.Surface

class TextureRegistry {

    fun createSurfaceProducer() = SurfaceProducer(SurfaceTexture(0))

    class SurfaceProducer(@JvmField val texture: SurfaceTexture) {
        // Nothing here fires it; Flutter's engine calls onSurfaceCleanup itself.
        @JvmField var callback: Callback? = null
        @JvmField var width = 0
        @JvmField var height = 0

        fun setCallback(callback: Callback?) {
            this.callback = callback
        }

        fun setSize(width: Int, height: Int) {
            this.width = width
            this.height = height
            texture.setDefaultBufferSize(width, height)
        }

        fun getSurface() = Surface(texture)

        interface Callback {
            fun onSurfaceCleanup()
        }
    }
}
