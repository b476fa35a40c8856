/*
 * Turns a texture registry into surface suppliers and declares two single-method forwarding
 * interfaces.
 */
package bridge

import app.plugin.DispatchingHandler
import camera.SurfaceSupplier
import io.flutter.view.TextureRegistry

class TextureHost(@JvmField val textures: TextureRegistry) {
    /**
     * Each call asks the registry for a new producer.
     */
    fun createSurfaceSupplier(): SurfaceSupplier = DispatchingHandler(this, textures.createSurfaceProducer())
}

interface ResultForwarder {
    fun forward(value: Any?)
}

interface ErrorForwarder {
    fun report(error: String)
}
