// Stand-in for android-youtube-player 8 (com.pierfrancescosoffritti.youtubeplayer): the player's
// controls, of which only the fullscreen button switch is used; it is remembered.
package com.pierfrancescosoffritti.youtubeplayer.ui

class PlayerUIController {

    var isFullscreenButtonShown: Boolean = true
        private set

    fun showFullscreenButton(show: Boolean) {
        isFullscreenButtonShown = show
    }
}
