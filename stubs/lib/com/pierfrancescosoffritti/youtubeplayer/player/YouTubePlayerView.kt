// Stand-in for android-youtube-player 8 (com.pierfrancescosoffritti.youtubeplayer), which no Maven
// repository serves: a plain black FrameLayout, since the YouTube web player cannot run here.
// initialize hands the init listener a player at once, then tells the player's listeners it is
// ready; the player records the video it is asked to cue.
package com.pierfrancescosoffritti.youtubeplayer.player

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleObserver
import com.pierfrancescosoffritti.youtubeplayer.ui.PlayerUIController

class YouTubePlayerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), LifecycleObserver {

    val playerUIController = PlayerUIController()

    val youTubePlayer = YouTubePlayer()

    init {
        setBackgroundColor(Color.BLACK)
    }

    @Suppress("UNUSED_PARAMETER")
    fun initialize(initListener: YouTubePlayerInitListener, handleNetworkEvents: Boolean) {
        initListener.onInitSuccess(youTubePlayer)
        Handler(Looper.getMainLooper()).post { youTubePlayer.ready() }
    }
}
