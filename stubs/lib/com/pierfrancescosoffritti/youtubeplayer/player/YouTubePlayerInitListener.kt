// Stand-in for android-youtube-player 8 (com.pierfrancescosoffritti.youtubeplayer): the callback
// of YouTubePlayerView.initialize.
package com.pierfrancescosoffritti.youtubeplayer.player

interface YouTubePlayerInitListener {
    fun onInitSuccess(youTubePlayer: YouTubePlayer)
}
