// Shim for ExoPlayer's ExtractorMediaSource.Factory, which ExoPlayer 2.14.2 no longer has: hands
// on to ProgressiveMediaSource.Factory.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.upstream.DataSource

object ExtractorMediaSource {
    class Factory(dataSourceFactory: DataSource.Factory) {
        private val factory = ProgressiveMediaSource.Factory(dataSourceFactory)

        fun createMediaSource(uri: Uri): MediaSource = factory.createMediaSource(MediaItem.fromUri(uri))
    }
}
