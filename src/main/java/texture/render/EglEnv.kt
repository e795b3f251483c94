/*
 * Calls must come in this order: create, then makeCurrent, then setup and drawing, with
 * setPresentTime before each swapBuffers. makeCurrent needs the display and config that create
 * sets, and the later calls need the surface. Reading display, context or surface before the call
 * that sets it throws UninitializedPropertyAccessException.
 */
package texture.render

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES32

/**
 * One GLES 3 context on the default display with the surface it draws to, current on the thread
 * that called makeCurrent.
 */
class EglEnv {
    lateinit var display: EGLDisplay
    lateinit var context: EGLContext
    lateinit var surface: EGLSurface
    /**
     * Null before create, and still null after it if no config matched the attributes.
     */
    private var config: EGLConfig? = null

    /**
     * shareContext's textures are visible in the new context; EGL_NO_CONTEXT shares nothing.
     */
    fun create(shareContext: EGLContext?) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        // The major version goes to version[0] and the minor version to version[1].
        EGL14.eglInitialize(display, version, 0, version, 1)
        // Asks for 8 bits per RGBA channel and ES 3 rendering. EGL_RECORDABLE_ANDROID lets its
        // window surfaces take a video encoder's input surface.
        val attributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR, EGLExt.EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        // Asks for at most one matching config, and the match count is discarded.
        EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, IntArray(1), 0)
        config = configs[0]
        val contextAttributes = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE)
        context = EGL14.eglCreateContext(display, config, shareContext, contextAttributes, 0)
    }

    /**
     * window is a Surface or SurfaceTexture to draw into; with null the context gets a 1x1 pbuffer.
     */
    fun makeCurrent(window: Any?) {
        // Each call makes a new surface and replaces the handle held in surface.
        surface = if (window == null) {
            EGL14.eglCreatePbufferSurface(display, config, intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
        } else {
            EGL14.eglCreateWindowSurface(display, config, window, intArrayOf(EGL14.EGL_NONE), 0)
        }
        EGL14.eglMakeCurrent(display, surface, surface, context)
    }

    /**
     * The viewport covers the whole surface.
     */
    fun setup() {
        val size = IntArray(2)
        EGL14.eglQuerySurface(display, surface, EGL14.EGL_WIDTH, size, 0)
        EGL14.eglQuerySurface(display, surface, EGL14.EGL_HEIGHT, size, 1)
        // With the 1x1 pbuffer this sets the viewport to 0, 0, 1, 1.
        GLES32.glViewport(0, 0, size[0], size[1])
    }

    fun setPresentTime(nanoseconds: Long) {
        // Through the EGL_ANDROID_presentation_time extension, gives the frame sent by the next
        // swapBuffers this presentation time in nanoseconds.
        EGLExt.eglPresentationTimeANDROID(display, surface, nanoseconds)
    }

    fun swapBuffers() {
        EGL14.eglSwapBuffers(display, surface)
    }

    /**
     * The display, context and surface handles, in that order.
     */
    fun getIds(): List<Long> = listOf(display.nativeHandle, context.nativeHandle, surface.nativeHandle)
}
