package com.oa.v2.school.common.Glide

import android.content.Context
import android.graphics.drawable.PictureDrawable
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule
import com.caverock.androidsvg.SVG
import java.io.InputStream

/**
 * Makes Glide generate GlideApp and GlideRequest in this package, and teaches it SVG: a stream is
 * decoded into an SVG document, which is drawn into a PictureDrawable.
 */
@GlideModule
class SchoolGlideModule : AppGlideModule() {

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.register(SVG::class.java, PictureDrawable::class.java, SvgDrawableTranscoder())
                .append(InputStream::class.java, SVG::class.java, SvgDecoder())
    }

    // No library modules are declared in the manifest.
    override fun isManifestParsingEnabled(): Boolean = false
}
