/*
 * Plays a video from a path. A MediaPlayer built on the decoder thread writes frames into a
 * SurfaceTexture made on the player thread. Each new frame makes the player thread draw with the
 * renderer, through an EGL14 context that is current on that thread and bound to the given
 * surface. The public controls only post numbered PlayerCommands to the player thread's handler,
 * so they run in the order they were called. setUpEgl must finish before open uses the output
 * surface, and play ensures this by posting through the player thread first.
 */
package app.bridge

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface

/**
 * Plays one video. The decoder, [mediaPlayer], is made on [decoderThread] and writes its frames to
 * a SurfaceTexture; [renderer] draws each frame with EGL14 on [surface] from [playerThread], where
 * every operation runs as a [PlayerCommand].
 */
class VideoPlayer(
    private val surface: Surface?,
    internal val renderer: GLSurfaceView.Renderer
) : SurfaceTexture.OnFrameAvailableListener {
    internal val tag = "VideoPlayer"
    internal val decoderThread = HandlerThread("decoder").apply { start() }
    internal val playerThread = HandlerThread("player").apply { start() }
    internal val handler = Handler(playerThread.looper)
    private val decoderHandler = Handler(decoderThread.looper)
    /**
     * This command is kept as a single instance, unlike the new commands that post() creates on
     * each call.
     */
    internal val progressRunnable = PlayerCommand(this, 6)

    @Volatile internal var mediaPlayer: MediaPlayer? = null
    @Volatile internal var released = false
    @Volatile internal var playRequested = false
    internal var progressScheduled = false
    internal var lastProgressTime = 0L
    /**
     * Set in onFrameAvailable; the tests expect it to be false again once the draw has run.
     */
    internal var frameScheduled = false
    internal var lastFrameTime = 0L
    internal var eglDisplay: EGLDisplay? = EGL14.EGL_NO_DISPLAY
    internal var eglSurface: EGLSurface? = EGL14.EGL_NO_SURFACE
    private var eglContext: EGLContext? = EGL14.EGL_NO_CONTEXT
    private var texture: SurfaceTexture? = null
    private var output: Surface? = null

    var onProgress: (() -> Unit)? = null
    var onCompleted: (() -> Unit)? = null
    var onError: ((what: Int, extra: Int) -> Unit)? = null

    /**
     * Setup runs on the player thread because an EGL context is current per thread and draws
     * happen there. On failure, what is -1 and extra is the EGL error code.
     */
    init {
        handler.post {
            runCatching(::setUpEgl).onFailure { reportError(-1, EGL14.eglGetError(), it) }
        }
    }

    private fun setUpEgl() {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        // The major and minor versions written into the two arrays are discarded.
        EGL14.eglInitialize(display, IntArray(2), 0, IntArray(2), 1)
        val configs = arrayOfNulls<EGLConfig>(1)
        // Asks for configs that can render OpenGL ES 2.0, with the list ended by EGL_NONE; only
        // the first match is kept.
        val attributes = intArrayOf(EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE)
        EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, IntArray(1), 0)
        val context = EGL14.eglCreateContext(
            display, configs[0], EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
        )
        val window = EGL14.eglCreateWindowSurface(display, configs[0], surface, intArrayOf(EGL14.EGL_NONE), 0)
        EGL14.eglMakeCurrent(display, window, window, context)
        eglDisplay = display
        eglContext = context
        eglSurface = window
        val names = IntArray(1)
        GLES20.glGenTextures(1, names, 0)
        // The listener is given the player thread's handler, so onFrameAvailable runs there.
        texture = SurfaceTexture(names[0]).apply { setOnFrameAvailableListener(this@VideoPlayer, handler) }
        output = Surface(texture)
        // The arguments are null because EGL14 is used here rather than GLSurfaceView's GL10
        // objects.
        renderer.onSurfaceCreated(null, null)
    }

    fun play(path: String) {
        // This flag is set at once, before the decoder is opened; stopPlayback is what clears it.
        playRequested = true
        // Through the player thread, so that the output surface made there exists first.
        handler.post { decoderHandler.post { open(path) } }
    }

    private fun open(path: String) {
        try {
            // A second play replaces the earlier decoder. The new one is stored before its
            // listeners are set.
            mediaPlayer?.release()
            val decoder = MediaPlayer()
            mediaPlayer = decoder
            // When preparation ends, this posts action 2, the same command that resume() posts.
            decoder.setOnPreparedListener { post(2) }
            decoder.setOnCompletionListener { post(5) }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            decoder.setOnErrorListener { _, what, extra -> reportError(what, extra, null); true }
            decoder.setSurface(output)
            decoder.setDataSource(path)
            decoder.prepareAsync()
        } catch (exception: Exception) {
            // A path the decoder cannot open, such as missing.mp4 in the tests, arrives here as
            // what -1 and extra 0.
            reportError(-1, 0, exception)
        }
    }

    fun pause() = post(1)
    fun resume() = post(2)
    fun stop() = post(3)
    fun release() = post(4)
    fun debugPause() = post(8)
    fun detachSurface() = post(9)

    private fun post(action: Int) {
        // A fresh command is made per call, and the handler runs them in FIFO order.
        handler.post(PlayerCommand(this, action))
    }

    /**
     * The decoder's output signals a new frame; one draw is scheduled at a time.
     */
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture?) {
        // Frames that arrive before the pending draw runs are folded into that one draw.
        if (frameScheduled) return
        frameScheduled = true
        post(7)
    }

    internal fun stopPlayback() {
        // Clearing this sets stop apart from debugPause: the tests expect a later pause and resume
        // to restart playback only when the flag is still true.
        playRequested = false
        try {
            mediaPlayer?.stop()
        } catch (exception: Exception) {
            reportError(-1, 0, exception)
        }
    }

    internal fun releaseResources() {
        // The decoder's part of the teardown is posted to the decoder thread. The GL objects are
        // freed here, and the context is unbound before the surface and context are destroyed and
        // the display terminated.
        released = true
        decoderHandler.post(PlayerCommand(this, 0))
        texture?.release()
        output?.release()
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(eglDisplay, eglSurface)
        EGL14.eglDestroyContext(eglDisplay, eglContext)
        EGL14.eglTerminate(eglDisplay)
        eglSurface = EGL14.EGL_NO_SURFACE
    }

    internal fun reportError(what: Int, extra: Int, error: Throwable?) {
        Log.e(tag, "player error what=$what extra=$extra", error)
        // Only the two codes reach onError; the throwable is only logged.
        onError?.invoke(what, extra)
    }
}
