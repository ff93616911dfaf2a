/*
 * Performs one operation on a VideoPlayer, chosen by an integer action code, as a Runnable that
 * branch 2 itself posts to player.handler. Most branches first check player.released and pass
 * exceptions to reportError instead of throwing. Branch 2 starts the progress loop by posting a
 * code-6 command at most once while progressScheduled is set. Branch 6 then keeps the loop going
 * by reposting progressRunnable every 250 ms.
 */
package app.bridge

import android.opengl.EGL14
import android.os.SystemClock
import android.util.Log

/**
 * Runs one player operation, selected by [action], against [player].
 */
internal class PlayerCommand(
    private val player: VideoPlayer,
    private val action: Int,
) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                val decoderThread = player.decoderThread
                try {
                    runCatching {
                        player.mediaPlayer?.release()
                    }.onFailure {
                        Log.w(player.tag, "release decoder failed", it)
                    }
                    // Cleared even when release failed, so branches 1 and 8 later find no decoder
                    // and return early.
                    player.mediaPlayer = null
                } finally {
                    // Quit in finally, so the decoder thread stops whatever release did.
                    decoderThread.quitSafely()
                }
            }
            1 -> {
                if (player.released) return
                try {
                    val decoder = player.mediaPlayer ?: return
                    // playRequested is left set here, so branch 2 can resume playback later.
                    if (player.playRequested && decoder.isPlaying) decoder.pause()
                } catch (exception: Exception) {
                    player.reportError(-1, 0, exception)
                }
            }
            2 -> {
                if (player.released || !player.playRequested) return
                try {
                    // A missing decoder throws IllegalStateException here, which the catch below
                    // reports as an error.
                    val decoder = checkNotNull(player.mediaPlayer)
                    if (!decoder.isPlaying) decoder.start()
                    // The flag keeps a repeated start from launching a second progress loop.
                    if (!player.progressScheduled) {
                        player.progressScheduled = true
                        player.lastProgressTime = SystemClock.uptimeMillis()
                        // Code 6 fires onProgress and then reposts progressRunnable after 250 ms.
                        player.handler.post(PlayerCommand(player, 6))
                    }
                } catch (exception: Exception) {
                    player.reportError(-1, 0, exception)
                }
            }
            3 -> player.stopPlayback()
            4 -> {
                try {
                    player.releaseResources()
                } finally {
                    // In finally, so the player thread is quit even if releaseResources throws.
                    player.playerThread.quitSafely()
                }
            }
            5 -> {
                if (!player.released) player.onCompleted?.invoke()
            }
            6 -> {
                if (player.released) return
                player.onProgress?.invoke()
                // This branch stops reposting once released is true, because it returns before
                // this line.
                player.handler.postDelayed(player.progressRunnable, 250L)
            }
            7 -> {
                // Cleared first, so another frame can be scheduled even when this one is skipped
                // or fails.
                player.frameScheduled = false
                if (player.released || player.eglSurface == EGL14.EGL_NO_SURFACE) return
                runCatching {
                    player.renderer.onDrawFrame(null)
                    if (!EGL14.eglSwapBuffers(player.eglDisplay, player.eglSurface)) {
                        // Throwing routes a failed swap into onFailure, where it is reported along
                        // with the current EGL error code.
                        error("eglSwapBuffers failed")
                    }
                    // Updated only after a successful draw and swap.
                    player.lastFrameTime = SystemClock.uptimeMillis()
                }.onFailure {
                    player.reportError(-1, EGL14.eglGetError(), it)
                }
            }
            8 -> {
                if (player.released) return
                try {
                    val decoder = player.mediaPlayer ?: return
                    if (player.playRequested && decoder.isPlaying) {
                        // Behaves like code 1, but logs the decoder position before pausing.
                        Log.d(player.tag, "debug pause at currentPosition=${decoder.currentPosition}")
                        decoder.pause()
                    }
                } catch (exception: Exception) {
                    player.reportError(-1, 0, exception)
                }
            }
            else -> {
                if (!player.released) {
                    try {
                        // Any unlisted code detaches the output surface from the decoder.
                        player.mediaPlayer?.setSurface(null)
                    } catch (exception: Exception) {
                        player.reportError(-1, 0, exception)
                    }
                }
            }
        }
    }
}
