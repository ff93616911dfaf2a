/*
 * Runs MainActivity under Robolectric and drives it with bridge requests, as the page would. It
 * checks the shadow MediaPlayer and the last script sent to the web view. Views are found by
 * position, child 0 for the video and child 1 for the page, matching the addView order in
 * onCreate. Work hops between the main, player and decoder loopers, so settle drains all three
 * several times after each step.
 */
package app

import android.os.Looper
import android.view.SurfaceView
import android.view.ViewGroup
import app.bridge.VideoPlayer
import app.webview.ComeWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * Launches the app as its host does: README's start command runs this class.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val layout = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    /**
     * Robolectric does not create the surface by itself, so createSurface calls the callbacks by
     * hand to get a player.
     */
    private val holder = shadowOf(layout.getChildAt(0) as SurfaceView).fakeSurfaceHolder
    private val webView = layout.getChildAt(1) as ComeWebView
    private lateinit var player: VideoPlayer

    @Before
    fun createSurface() {
        // Registers clip.mp4 with a duration of 1100 ms and no preparation delay; missing.mp4 is
        // left unregistered on purpose.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip.mp4"), ShadowMediaPlayer.MediaInfo(1100, 0))
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        player = activity.player!!
        settle()
    }

    /**
     * Three rounds cover a play's path: main to player to decoder, then the prepared command back
     * to the player, then the events to main.
     */
    private fun settle() = repeat(3) {
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(player.playerThread.looper).idle()
        shadowOf(player.decoderThread.looper).idle()
    }

    private fun request(action: String, payload: String = "null") {
        // Every request uses the id w-1; the payload is inserted as raw JSON text.
        activity.bridge.handleMessage("""{"id":"w-1","type":"request","action":"$action","payload":$payload}""")
        settle()
    }

    private fun lastScript() = shadowOf(webView).lastEvaluatedJavascript

    private fun playing() = player.mediaPlayer!!.isPlaying

    @Test
    fun startShowsThePageOverTheVideo() {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
        assertSame(activity.bridge, shadowOf(webView).getJavascriptInterface("ComeAppBridge"))
        assertTrue(webView.settings.javaScriptEnabled)
    }

    @Test
    fun playRequestPlaysTheClipWithProgressUntilCompleted() {
        request("play", """{"url":"clip.mp4"}""")
        assertTrue(playing())
        // The first progress event reports position 0 right after start.
        assertTrue(lastScript()!!.contains("\"type\":\"event\",\"action\":\"progress\",\"payload\":0"))

        // Advances the main looper by the clip's 1100 ms duration so the shadow player reaches its
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        settle()
        assertFalse(playing())
        assertTrue(lastScript()!!.contains("\"action\":\"completed\""))
    }

    @Test
    fun pauseResumeStopAndDebugPauseControlPlayback() {
        request("play", """{"url":"clip.mp4"}""")
        controller.pause()
        settle()
        assertFalse(playing())
        controller.resume()
        settle()
        assertTrue(playing())

        // debugPause stops playback but keeps playRequested true, so a pause and resume restarts
        // it. After stop, the same pair leaves it stopped.
        request("debugPause")
        assertFalse(playing())
        assertTrue(player.playRequested)
        controller.pause().resume()
        settle()
        assertTrue(playing())

        request("stop")
        assertFalse(playing())
        controller.pause().resume()
        settle()
        assertFalse(playing())
    }

    @Test
    fun framesAreDrawnAndTheOutputDetachesWithoutError() {
        request("play", """{"url":"clip.mp4"}""")
        // Called directly because the shadow decoder delivers no frames.
        player.onFrameAvailable(null)
        settle()
        assertTrue(player.lastFrameTime > 0)
        assertFalse(player.frameScheduled)

        holder.callbacks.forEach { it.surfaceDestroyed(holder) }
        settle()
        assertTrue(playing())
        assertFalse(lastScript()!!.contains("\"action\":\"error\""))
    }

    @Test
    fun destroyReleasesThePlayerAndItsThreads() {
        request("play", """{"url":"clip.mp4"}""")
        // Follows the real lifecycle order to destroy. The joins are capped at 5 s each before
        // checking that both threads ended and the decoder was cleared.
        controller.pause().stop().destroy()
        player.playerThread.join(5000)
        player.decoderThread.join(5000)
        assertFalse(player.playerThread.isAlive)
        assertFalse(player.decoderThread.isAlive)
        assertNull(player.mediaPlayer)
    }

    @Test
    fun unknownClipIsReportedAsAnErrorEvent() {
        request("play", """{"url":"missing.mp4"}""")
        assertTrue(lastScript()!!.contains("\"type\":\"event\",\"action\":\"error\""))
        // -1 is the what code that open's catch reports.
        assertTrue(lastScript()!!.contains("\"what\":-1"))
    }
}
