// Shim for ExoPlayer's ExoPlayerFactory, which ExoPlayer 2.14.2 no longer has: hands on to
// SimpleExoPlayer.Builder, with the Context the renderers factory was made with.
package com.google.android.exoplayer2

import android.content.Context
import com.google.android.exoplayer2.trackselection.TrackSelector

object ExoPlayerFactory {
    @JvmStatic
    fun newSimpleInstance(renderersFactory: DefaultRenderersFactory, trackSelector: TrackSelector, loadControl: LoadControl): SimpleExoPlayer {
        val context = DefaultRenderersFactory::class.java.getDeclaredField("context").apply { isAccessible = true }.get(renderersFactory) as Context
        return SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).setLoadControl(loadControl).build()
    }
}
