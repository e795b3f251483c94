/*
 * Keeps EGL contexts under names in one map, and every access takes the object's lock, so each
 * thread sees the puts of the others.
 */
package egl

import android.opengl.EGLContext

/**
 * EGL contexts kept by name, so a context made on one thread can be shared by a later one.
 */
object ShareContextHolder {
    private val contexts = mutableMapOf<String, EGLContext>()

    @Synchronized
    fun put(name: String, context: EGLContext) {
        // A second put under the same name replaces the earlier context.
        contexts[name] = context
    }

    @Synchronized
    fun get(name: String): EGLContext? = contexts[name]

    @Synchronized
    fun clear() = contexts.clear()
}
