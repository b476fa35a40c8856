/*
 * Renders a constructor as class name plus parameter type names, e.g. pkg.Point(int, int).
 */
package reflection

import java.lang.reflect.Constructor

object ReflectionSupport {
    fun describe(ctor: Constructor<*>): String =
        ctor.declaringClass.name + ctor.parameterTypes.joinToString(", ", "(", ")") { it.name }
}
