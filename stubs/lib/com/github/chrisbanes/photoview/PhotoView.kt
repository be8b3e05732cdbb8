// Stand-in for PhotoView (com.github.chrisbanes:PhotoView), which no Maven repository serves: an
// ImageView with the isZoomable switch. It shows the image; pinch-zoom is not reproduced.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class PhotoView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    var isZoomable: Boolean = true
}
