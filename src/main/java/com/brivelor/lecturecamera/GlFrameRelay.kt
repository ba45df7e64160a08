/*
 * Relays video frames through a private EGL context on one HandlerThread. An external-OES texture,
 * wrapped in a SurfaceTexture and a Surface, is the input; each frame-available callback latches
 * the frame and draws it as a full-viewport quad into the encoder target, the live target, or
 * both. Public calls go through onGl, which runs the work on that thread and blocks for up to
 * three seconds, so all EGL and GL state is touched only there; only the source size is written
 * from other threads. The input surface is built during construction, so setUp runs before any
 * other call. release tears down the targets, the texture and the context, then quits the thread.
 */
package com.brivelor.lecturecamera

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Copies the frames drawn into [inputSurface] (an external-OES texture behind a
 * SurfaceTexture) into the encoder surface and the live-view surface, whichever are
 * attached, keeping the source's aspect inside each target (black bars) and the
 * frame's own timestamp.
 *
 * All GL work runs on one HandlerThread. Failures are reported through [onError];
 * nothing here throws into the recording.
 */
class GlFrameRelay(private val onError: (String) -> Unit) {

    /**
     * Keeps the EGL window surface together with its size, which sets the viewport; swapTarget
     * creates one only with a valid EGL surface.
     */
    private class Target(val surface: Surface, val egl: EGLSurface?, val width: Int, val height: Int)

    /**
     * Started at construction; its looper runs every onGl block and the frame callbacks.
     */
    private val thread = HandlerThread("gl-frame-relay").apply { start() }
    private val handler = Handler(thread.looper)

    private var display: EGLDisplay? = null
    private var eglContext: EGLContext? = null
    private var config: EGLConfig? = null
    private var pbuffer: EGLSurface? = null
    private var program = 0
    private var textureId = 0
    /**
     * True only after setUpGl has completed, and false again after release; every EGL call is
     * guarded by it.
     */
    private var glReady = false
    /**
     * Set on the first draw error and never reset, so that error is reported only once.
     */
    private var drawFailed = false
    private var surfaceTexture: SurfaceTexture? = null

    private var encoder: Target? = null
    private var live: Target? = null

    /**
     * Volatile because setSourceSize runs on the caller's thread while draw reads these values on
     * the GL thread.
     */
    @Volatile private var sourceWidth = 0
    @Volatile private var sourceHeight = 0
    /**
     * Refilled from the SurfaceTexture on every frame before drawing.
     */
    private val texMatrix = FloatArray(16)
    /**
     * Four corners in triangle-strip order (bottom-left, bottom-right, top-left, top-right),
     * matched one for one by texCoords, so the quad fills the viewport.
     */
    private val quad = floatBuffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    private val texCoords = floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)

    /** The surface the player renders into; null when the relay could not be set up. */
    val inputSurface: Surface? = onGl { setUp() }

    /** The decoded picture size, so each target keeps its aspect. */
    fun setSourceSize(width: Int, height: Int) {
        // Takes effect at the next drawn frame; while either value is 0, frames are stretched over
        // the whole target.
        sourceWidth = width
        sourceHeight = height
    }

    /** Attaches (or with null detaches) the recorder's input surface; returns once done. */
    fun setEncoderSurface(surface: Surface?, width: Int = 0, height: Int = 0) {
        // The width and height should be the surface's pixel size, since draw uses them for the
        // viewport and letterboxing.
        onGl { encoder = swapTarget(encoder, surface, width, height) }
    }

    /** Attaches (or with null detaches) the live-view capture surface; returns once done. */
    fun setLiveSurface(surface: Surface?, width: Int = 0, height: Int = 0) {
        onGl { live = swapTarget(live, surface, width, height) }
    }

    fun release() {
        onGl {
            // Targets go first, while the context still exists, so their EGL surfaces are
            // destroyed.
            encoder = swapTarget(encoder, null, 0, 0)
            live = swapTarget(live, null, 0, 0)
            surfaceTexture?.setOnFrameAvailableListener(null)
            surfaceTexture?.release()
            surfaceTexture = null
            inputSurface?.release()
            if (glReady) {
                // The context is made current so the deletions apply to its program and texture.
                EGL14.eglMakeCurrent(display, pbuffer, pbuffer, eglContext)
                GLES20.glDeleteProgram(program)
                GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
                // The context is unbound before it and the pbuffer are destroyed.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                EGL14.eglDestroySurface(display, pbuffer)
                EGL14.eglDestroyContext(display, eglContext)
                // The display is shared with the rest of the process (WebRTC too): no eglTerminate.
                EGL14.eglReleaseThread()
                glReady = false
            }
        }
        // Runs after onGl has returned, so the teardown above has finished or timed out; messages
        // already queued are still handled before the looper stops.
        thread.quitSafely()
    }

    private fun setUp(): Surface {
        try {
            setUpGl()
            glReady = true
        } catch (t: Throwable) {
            report("Video relay unavailable", t)
        }
        // The texture is 0 when GL could not start; the surface still exists so the player runs.
        val st = SurfaceTexture(textureId)
        // Passing the handler puts drawFrame on the GL thread.
        st.setOnFrameAvailableListener({ drawFrame() }, handler)
        surfaceTexture = st
        return Surface(st)
    }

    /**
     * Each failing step throws through error(), which setUp catches, leaving glReady false.
     */
    private fun setUpGl() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (display == null || display == EGL14.EGL_NO_DISPLAY) error("no EGL display")
        val version = IntArray(2)
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) error("eglInitialize failed")
        // RGBA8888 with ES 2 and window plus pbuffer support; the recordable flag asks for a
        // config that encoder surfaces accept.
        val attribs = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT or EGL14.EGL_PBUFFER_BIT,
            EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_NONE,
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // Only one matching config is requested, and the first is used for the context, the
        // pbuffer and every window surface.
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] < 1) {
            error("no recordable EGL config")
        }
        config = configs[0]
        eglContext = EGL14.eglCreateContext(
            display, config, EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0,
        )
        if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) error("eglCreateContext failed")
        // A 1x1 pbuffer keeps the context current while no target is attached.
        pbuffer = EGL14.eglCreatePbufferSurface(
            display, config, intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0,
        )
        if (pbuffer == null || pbuffer == EGL14.EGL_NO_SURFACE) error("eglCreatePbufferSurface failed")
        if (!EGL14.eglMakeCurrent(display, pbuffer, pbuffer, eglContext)) error("eglMakeCurrent failed")

        program = linkProgram()
        val tex = IntArray(1)
        GLES20.glGenTextures(1, tex, 0)
        if (tex[0] == 0) error("glGenTextures failed")
        textureId = tex[0]
        // The SurfaceTexture fills an external-OES texture, so it is bound and configured on that
        // target with linear filtering and edge clamping.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    private fun linkProgram(): Int {
        val vs = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
        val fs = compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER)
        val p = GLES20.glCreateProgram()
        if (p == 0) error("glCreateProgram failed")
        GLES20.glAttachShader(p, vs)
        GLES20.glAttachShader(p, fs)
        GLES20.glLinkProgram(p)
        val status = IntArray(1)
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, status, 0)
        // The shaders are deleted right after linking; GL keeps them alive while they stay
        // attached to the program.
        GLES20.glDeleteShader(vs)
        GLES20.glDeleteShader(fs)
        if (status[0] == 0) {
            val log = GLES20.glGetProgramInfoLog(p)
            GLES20.glDeleteProgram(p)
            error("program link failed: $log")
        }
        return p
    }

    private fun compileShader(type: Int, source: String): Int {
        val s = GLES20.glCreateShader(type)
        if (s == 0) error("glCreateShader failed")
        GLES20.glShaderSource(s, source)
        GLES20.glCompileShader(s)
        val status = IntArray(1)
        GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) {
            val log = GLES20.glGetShaderInfoLog(s)
            GLES20.glDeleteShader(s)
            error("shader compile failed: $log")
        }
        return s
    }

    /** Replaces [old] by a window surface on [surface] (or by nothing); runs on the GL thread. */
    private fun swapTarget(old: Target?, surface: Surface?, width: Int, height: Int): Target? {
        // The pbuffer is made current first, so the old window surface is no longer current when
        // it is destroyed.
        if (old != null && glReady) {
            EGL14.eglMakeCurrent(display, pbuffer, pbuffer, eglContext)
            EGL14.eglDestroySurface(display, old.egl)
        }
        // Without GL nothing is attached, so the caller stores null.
        if (surface == null || !glReady) return null
        // Creating the window surface can fail, for example when the Surface already has another
        // producer; that is reported and no target is kept.
        val egl = EGL14.eglCreateWindowSurface(display, config, surface, intArrayOf(EGL14.EGL_NONE), 0)
        if (egl == null || egl == EGL14.EGL_NO_SURFACE) {
            onError("Video relay: cannot draw into the ${width}x$height surface (EGL error ${EGL14.eglGetError()})")
            return null
        }
        return Target(surface, egl, width, height)
    }

    /** One new frame: latch it and draw it into every attached target. */
    private fun drawFrame() {
        // After release the SurfaceTexture is null, so late frames are ignored.
        val st = surfaceTexture ?: return
        if (!glReady) return
        try {
            // updateTexImage needs the context that owns the texture to be current; the pbuffer
            // allows that when no target is attached.
            EGL14.eglMakeCurrent(display, pbuffer, pbuffer, eglContext)
            st.updateTexImage()
            st.getTransformMatrix(texMatrix)
            // A zero timestamp falls back to the current monotonic time.
            val timestampNs = st.timestamp.takeIf { it > 0 } ?: System.nanoTime()
            // A target whose draw fails is detached, with its EGL surface destroyed, so later
            // frames skip it; the other target is unaffected.
            encoder?.let { if (!draw(it, timestampNs)) encoder = swapTarget(it, null, 0, 0) }
            live?.let { if (!draw(it, timestampNs)) live = swapTarget(it, null, 0, 0) }
        } catch (t: Throwable) {
            // Said once: the next frames would fail the same way.
            if (!drawFailed) report("Video relay error", t)
            drawFailed = true
        }
    }

    /** Draws the current texture into [t], letterboxed; false when the target is gone. */
    private fun draw(t: Target, timestampNs: Long): Boolean {
        if (!EGL14.eglMakeCurrent(display, t.egl, t.egl, eglContext)) {
            onError("Video relay: lost the ${t.width}x${t.height} surface (EGL error ${EGL14.eglGetError()})")
            return false
        }
        // The clear covers the whole surface, so the area outside the picture stays black.
        GLES20.glViewport(0, 0, t.width, t.height)
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        val sw = sourceWidth
        val sh = sourceHeight
        if (sw > 0 && sh > 0) {
            // For a 1920x1080 source in a 1080x1080 target, scale is min(0.5625, 1.0) = 0.5625, so
            // the picture is 1080x607 at y = 236, leaving bars of 236 and 237 pixels.
            val scale = minOf(t.width.toFloat() / sw, t.height.toFloat() / sh)
            val w = (sw * scale).toInt()
            val h = (sh * scale).toInt()
            GLES20.glViewport((t.width - w) / 2, (t.height - h) / 2, w, h)
        }
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0)
        val pos = GLES20.glGetAttribLocation(program, "aPosition")
        val tc = GLES20.glGetAttribLocation(program, "aTexCoord")
        GLES20.glEnableVertexAttribArray(pos)
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, quad)
        GLES20.glEnableVertexAttribArray(tc)
        GLES20.glVertexAttribPointer(tc, 2, GLES20.GL_FLOAT, false, 0, texCoords)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(pos)
        GLES20.glDisableVertexAttribArray(tc)
        // The presentation time is set before the swap, so the encoder stamps the frame with the
        // source's time.
        EGLExt.eglPresentationTimeANDROID(display, t.egl, timestampNs)
        if (!EGL14.eglSwapBuffers(display, t.egl)) {
            onError("Video relay: lost the ${t.width}x${t.height} surface (EGL error ${EGL14.eglGetError()})")
            return false
        }
        return true
    }

    /** Runs [block] on the GL thread and waits for it; failures are reported, not thrown. */
    private fun <T> onGl(block: () -> T): T? {
        var result: T? = null
        val run = {
            try {
                result = block()
            } catch (t: Throwable) {
                report("Video relay error", t)
            }
        }
        // Runs inline on the GL thread, because posting from that thread and waiting would block
        // the thread that has to run the block.
        if (Looper.myLooper() == thread.looper) {
            run()
            return result
        }
        val done = CountDownLatch(1)
        // After release the thread is gone and nothing is posted.
        if (handler.post { run(); done.countDown() }) done.await(WAIT_MS, TimeUnit.MILLISECONDS)
        return result
    }

    /**
     * Logs the error and passes it to onError under the same message.
     */
    private fun report(what: String, t: Throwable) {
        Log.w(TAG, "$what: ${t.message}")
        onError("$what: ${t.message}")
    }

    private companion object {
        const val TAG = "GlFrameRelay"
        const val EGL_RECORDABLE_ANDROID = 0x3142
        const val WAIT_MS = 3_000L

        /**
         * Passes the position through and maps the texture coordinate by the SurfaceTexture's
         * transform matrix.
         */
        const val VERTEX_SHADER = """
            attribute vec4 aPosition;
            attribute vec4 aTexCoord;
            uniform mat4 uTexMatrix;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = aPosition;
                vTexCoord = (uTexMatrix * aTexCoord).xy;
            }
        """

        /**
         * Sampling an external-OES texture requires this extension and its sampler type.
         */
        const val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTexCoord;
            uniform samplerExternalOES uTexture;
            void main() {
                gl_FragColor = texture2D(uTexture, vTexCoord);
            }
        """

        /**
         * GL reads vertex data from direct buffers in native byte order, at 4 bytes per float;
         * resetting the position makes it read from the start.
         */
        fun floatBuffer(vararg v: Float): FloatBuffer =
            ByteBuffer.allocateDirect(v.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
                .apply { put(v); position(0) }
    }
}
