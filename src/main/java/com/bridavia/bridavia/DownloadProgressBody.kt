/*
 * Wraps an OkHttp response body so that each read from its source reports the running byte count,
 * the declared length and whether the end was reached to a ProgressListener. Content type, length
 * and bytes pass through unchanged.
 */
package com.bridavia.bridavia

import okhttp3.MediaType
import okhttp3.ResponseBody

import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

private const val EXHAUSTED_SOURCE = -1L

class DownloadProgressBody(
    private val responseBody: ResponseBody,
    private val progressListener: ProgressListener
) : ResponseBody() {
    private val bufferedSource: BufferedSource by lazy {
        object : ForwardingSource(responseBody.source()) {
            var totalBytesRead = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                // A read returning -1 marks the end of the stream. It adds nothing to the total
                // but still sends one last update with done set.
                val done = bytesRead == EXHAUSTED_SOURCE
                totalBytesRead += if (done) 0 else bytesRead
                progressListener.update(totalBytesRead, responseBody.contentLength(), done)
                return bytesRead
            }
        }.buffer()
    }

    override fun contentType(): MediaType? = responseBody.contentType()

    override fun contentLength(): Long = responseBody.contentLength()

    override fun source(): BufferedSource = bufferedSource
}
