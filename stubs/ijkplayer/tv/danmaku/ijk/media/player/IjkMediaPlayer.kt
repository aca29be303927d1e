/*
 * Stand-in for ijkplayer's IjkMediaPlayer, a native video player (a renderer) that can't run here.
 * It has only the members MI TV calls. prepareAsync opens the data source URL and reports prepared on
 * a 2xx answer, an error otherwise, on the main thread; it decodes and shows nothing.
 */
package tv.danmaku.ijk.media.player

import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class IjkMediaPlayer {

    fun interface OnPreparedListener {
        fun onPrepared(mp: IjkMediaPlayer)
    }

    fun interface OnErrorListener {
        fun onError(mp: IjkMediaPlayer, what: Int, extra: Int): Boolean
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var dataSource: String? = null
    private var onPreparedListener: OnPreparedListener? = null
    private var onErrorListener: OnErrorListener? = null
    // Each reset starts a new generation, so an answer for an older data source is dropped
    private var generation = 0

    var isPlaying = false
        private set

    fun setDataSource(path: String) {
        dataSource = path
    }

    /**
     * The holder is ignored here, while ijkplayer's real player renders video onto the given
     * surface.
     */
    fun setDisplay(holder: SurfaceHolder?) {}

    fun setOnPreparedListener(listener: OnPreparedListener?) {
        onPreparedListener = listener
    }

    fun setOnErrorListener(listener: OnErrorListener?) {
        onErrorListener = listener
    }

    fun prepareAsync() {
        val url = checkNotNull(dataSource) { "prepareAsync called without a data source" }
        val attempt = generation
        thread(isDaemon = true) {
            val ok = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                try {
                    connection.responseCode in 200..299
                } finally {
                    connection.disconnect()
                }
            } catch (_: Exception) {
                false
            }
            mainHandler.post {
                if (attempt == generation) {
                    if (ok) onPreparedListener?.onPrepared(this) else onErrorListener?.onError(this, MEDIA_ERROR_UNKNOWN, 0)
                }
            }
        }
    }

    fun start() {
        isPlaying = true
    }

    fun reset() {
        generation++
        isPlaying = false
        dataSource = null
    }

    fun release() {
        reset()
        onPreparedListener = null
        onErrorListener = null
    }

    companion object {
        const val MEDIA_ERROR_UNKNOWN = 1
    }
}
