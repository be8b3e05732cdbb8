// Stand-in for android-youtube-player 8 (com.pierfrancescosoffritti.youtubeplayer): a listener
// whose events do nothing until overridden.
package com.pierfrancescosoffritti.youtubeplayer.player

abstract class AbstractYouTubePlayerListener : YouTubePlayerListener {
    override fun onReady() {}
}
