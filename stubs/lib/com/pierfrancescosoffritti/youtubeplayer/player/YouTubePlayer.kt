// Stand-in for android-youtube-player 8 (com.pierfrancescosoffritti.youtubeplayer): the player,
// which plays nothing but records the video it was asked to cue.
package com.pierfrancescosoffritti.youtubeplayer.player

class YouTubePlayer internal constructor() {

    private val listeners = linkedSetOf<YouTubePlayerListener>()

    var cuedVideoId: String? = null
        private set
    var cuedStartSeconds: Float = 0f
        private set

    fun addListener(listener: YouTubePlayerListener): Boolean = listeners.add(listener)

    fun cueVideo(videoId: String, startSeconds: Float) {
        cuedVideoId = videoId
        cuedStartSeconds = startSeconds
    }

    internal fun ready() {
        listeners.toList().forEach { it.onReady() }
    }
}
