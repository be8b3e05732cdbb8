// Stand-in for android-youtube-player 8 (com.pierfrancescosoffritti.youtubeplayer): the player's
// events, of which only onReady is used.
package com.pierfrancescosoffritti.youtubeplayer.player

interface YouTubePlayerListener {
    fun onReady()
}
