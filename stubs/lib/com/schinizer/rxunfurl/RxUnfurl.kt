// Stand-in for RxUnfurl (com.schinizer.rxunfurl, not served): fetches a page with OkHttp and
// reads its link preview from the Open Graph tags (og:title, og:description, og:image), falling
// back to <title>, the description meta tag and the page's <img> tags.
package com.schinizer.rxunfurl

import com.schinizer.rxunfurl.model.ImageInfo
import com.schinizer.rxunfurl.model.PreviewData
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * generatePreview does nothing until subscribed; it then runs the blocking fetch on the builder's
 * scheduler, which is Schedulers.io() unless replaced, and resolves each image path against the
 * final URL after any redirects.
 */
class RxUnfurl private constructor(private val client: OkHttpClient, private val scheduler: Scheduler) {

    class Builder {
        private var client = OkHttpClient()
        private var scheduler = Schedulers.io()

        fun client(client: OkHttpClient) = apply { this.client = client }

        fun scheduler(scheduler: Scheduler) = apply { this.scheduler = scheduler }

        fun build() = RxUnfurl(client, scheduler)
    }

    fun generatePreview(url: String): Single<PreviewData> = Single.fromCallable {
        val address = if (url.startsWith("http://") || url.startsWith("https://")) url else "http://$url"
        client.newCall(Request.Builder().url(address).build()).execute().use { response ->
            val page = response.body()?.string() ?: ""
            PreviewData().apply {
                this.url = response.request().url().toString()
                title = meta(page, "og:title") ?: Regex("<title[^>]*>(.*?)</title>", RegexOption.IGNORE_CASE).find(page)?.groupValues?.get(1)
                description = meta(page, "og:description") ?: meta(page, "description")
                images = (listOfNotNull(meta(page, "og:image")) +
                        Regex("<img[^>]+src=[\"']([^\"']+)", RegexOption.IGNORE_CASE).findAll(page).map { it.groupValues[1] })
                        .map { ImageInfo(response.request().url().resolve(it)?.toString() ?: it) }
            }
        }
    }.subscribeOn(scheduler)

    private fun meta(page: String, name: String) = Regex("<meta[^>]+(?:property|name)=[\"']$name[\"'][^>]*>", RegexOption.IGNORE_CASE)
            .find(page)?.value?.let { Regex("content=[\"']([^\"']*)", RegexOption.IGNORE_CASE).find(it)?.groupValues?.get(1) }
}
