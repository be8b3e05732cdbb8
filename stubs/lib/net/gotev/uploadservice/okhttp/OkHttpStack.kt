// Stand-in for uploadservice-okhttp's OkHttpStack (not served): the upload service's HttpStack
// over an OkHttpClient, streaming the request body the service writes.
package net.gotev.uploadservice.okhttp

import net.gotev.uploadservice.NameValue
import net.gotev.uploadservice.ServerResponse
import net.gotev.uploadservice.http.BodyWriter
import net.gotev.uploadservice.http.HttpConnection
import net.gotev.uploadservice.http.HttpStack
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Each Connection collects headers and a length into a request builder. getResponse streams the
 * body through the service's delegate and runs the call blocking. It copies the status, body bytes
 * and headers before the response closes, keeping one value per repeated header name.
 */
class OkHttpStack(private val client: OkHttpClient) : HttpStack {
    override fun createNewConnection(method: String, url: String): HttpConnection = Connection(method, url)

    private inner class Connection(private val method: String, private val url: String) : HttpConnection {
        private val request = Request.Builder().url(url)
        private var contentType: MediaType? = null
        private var length = -1L

        override fun setHeaders(headers: List<NameValue>): HttpConnection = apply {
            headers.forEach {
                if (it.name.equals("Content-Type", true)) contentType = MediaType.parse(it.value)
                request.header(it.name, it.value)
            }
        }

        override fun setTotalBodyBytes(totalBodyBytes: Long, isFixedLengthStreamingMode: Boolean): HttpConnection = apply {
            length = if (isFixedLengthStreamingMode) totalBodyBytes else -1L
        }

        override fun getResponse(delegate: HttpConnection.RequestBodyDelegate): ServerResponse {
            val body = object : RequestBody() {
                override fun contentType() = contentType
                override fun contentLength() = length
                override fun writeTo(sink: BufferedSink) = delegate.onBodyReady(object : BodyWriter() {
                    override fun write(bytes: ByteArray) { sink.write(bytes) }
                    override fun write(bytes: ByteArray, lengthToWriteFromStart: Int) { sink.write(bytes, 0, lengthToWriteFromStart) }
                    override fun flush() = sink.flush()
                })
            }
            client.newCall(request.method(method, body).build()).execute().use { response ->
                val headers = LinkedHashMap<String, String>()
                response.headers().names().forEach { headers[it] = response.header(it) ?: "" }
                return ServerResponse(response.code(), response.body()?.bytes() ?: ByteArray(0), headers)
            }
        }

        override fun close() = Unit
    }
}
