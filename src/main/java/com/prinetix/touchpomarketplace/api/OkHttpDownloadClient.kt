/*
 * Adapts the downloader library's HttpClient interface to OkHttp. connect runs a blocking GET for
 * the request URL and keeps the Response, and the other methods read the status, headers and body
 * from that stored response, so connect must be called first.
 */
package com.prinetix.touchpomarketplace.api

import com.downloader.httpclient.HttpClient
import com.downloader.request.DownloadRequest
import com.prinetix.touchpomarketplace.helper.NetworkingHelper
import java.io.IOException
import java.io.InputStream
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber

class OkHttpDownloadClient : HttpClient {

    /**
     * Set only by connect. Before that, accessors using ensureNotNull throw, getResponseCode
     * returns 0 and getErrorStream returns null.
     */
    private var response: Response? = null

    /**
     * The new instance starts without a stored response.
     */
    override fun clone() = OkHttpDownloadClient()

    @Throws(IOException::class)
    override fun connect(request: DownloadRequest?) {
        if (request == null)
            Timber.w("No DownloadRequest provided.")
        else
            response = NetworkingHelper.getOkHttpClient().newCall(request.toOkHttpRequest()).execute()
    }

    @Throws(IOException::class)
    override fun getResponseCode(): Int {
        return response?.code() ?: 0
    }

    @Throws(IOException::class)
    override fun getInputStream(): InputStream {
        val body = response.ensureNotNull().body() ?: error("response.body() == null")
        return body.byteStream() ?: error("response.body().byteStream == null")
    }

    override fun getContentLength(): Long {
        // A missing or non-numeric header such as "abc" gives -1.
        return getResponseHeader("Content-Length")?.toLongOrNull() ?: -1
    }

    override fun getResponseHeader(name: String?): String? {
        return name?.let { response.ensureNotNull().header(it) }
    }

    override fun close() {
        response?.close()
    }

    override fun getHeaderFields() = response.ensureNotNull().headers().toMultimap()

    @Throws(IOException::class)
    override fun getErrorStream() = response?.body()?.byteStream()

    private fun DownloadRequest.toOkHttpRequest() = Request.Builder()
        .url(url)
        .get()
        .build()

    private inline fun Response?.ensureNotNull(): Response {
        return this ?: error("response == null")
    }
}
