// Stand-in for RxUnfurl's preview model (com.schinizer.rxunfurl.model, not served): what a page
// says about itself, read by RxUnfurl.generatePreview.
package com.schinizer.rxunfurl.model

class PreviewData {
    var url: String = ""
    var title: String? = null
    var description: String? = null
    var images: List<ImageInfo>? = null
}

class ImageInfo(val source: String)
