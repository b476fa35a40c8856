package androidx.camera.core.impl

import camera.SurfaceRequestHolder
import io.flutter.view.TextureRegistry

// A surface producer's callback selected by kind; kind 22 releases its request on cleanup.
class SurfaceCallback(@JvmField val kind: Int, @JvmField val target: Any) : TextureRegistry.SurfaceProducer.Callback {
    override fun onSurfaceCleanup() {
        if (kind == 22) {
            (target as SurfaceRequestHolder).release()
        }
    }
}
