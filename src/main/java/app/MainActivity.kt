/*
 * Stacks a transparent web page over a SurfaceView and joins them with a WebBridge whose play,
 * stop and debugPause handlers drive a VideoPlayer. A player exists only after surfaceCreated, so
 * every handler and lifecycle call goes through player?. and does nothing before the first
 * surface. The player's callbacks become bridge events named progress, completed and error.
 */
package app

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import app.bridge.VideoPlayer
import app.bridge.WebBridge
import app.webview.ComeWebView
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * The app's start: the web page over the video, joined by the bridge.
 */
class MainActivity : Activity(), SurfaceHolder.Callback {
    private val scope = MainScope()
    internal lateinit var bridge: WebBridge
    internal var player: VideoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val video = SurfaceView(this)
        video.holder.addCallback(this)
        val webView = ComeWebView(this)
        webView.setBackgroundColor(Color.TRANSPARENT)
        // The web view is added after the video so it draws on top, and its transparent background
        // lets the video show through.
        setContentView(FrameLayout(this).apply {
            addView(video)
            addView(webView)
        })
        bridge = WebBridge(webView, scope)
        // If the payload is not a map or has no url, toString() turns the missing value into the
        // string "null". The ?: Unit still gives the handler a result when no player exists.
        bridge.registerHandler("play") { message, _ ->
            player?.play((message.payload as? Map<*, *>)?.get("url").toString()) ?: Unit
        }
        bridge.registerHandler("stop") { _, _ -> player?.stop() ?: Unit }
        bridge.registerHandler("debugPause") { _, _ -> player?.debugPause() ?: Unit }
        webView.loadUrl("file:///android_asset/index.html")
    }

    override fun onResume() {
        super.onResume()
        player?.resume()
    }

    override fun onPause() {
        player?.pause()
        super.onPause()
    }

    override fun onDestroy() {
        player?.release()
        scope.cancel()
        super.onDestroy()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        player?.release()
        // Any earlier player is released first, since each VideoPlayer starts its own two threads.
        player = VideoPlayer(holder.surface, VideoRenderer()).apply {
            onProgress = { bridge.sendEvent("progress", mediaPlayer?.currentPosition) }
            onCompleted = { bridge.sendEvent("completed", null) }
            onError = { what, extra -> bridge.sendEvent("error", hashMapOf("what" to what, "extra" to extra)) }
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Only the drawing surface is let go; the tests expect playback to continue after this.
        player?.detachSurface()
    }
}
