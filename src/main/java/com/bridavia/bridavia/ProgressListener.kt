/*
 * Receives download progress: bytes read so far, the total length, and an end-of-stream flag.
 */
package com.bridavia.bridavia

interface ProgressListener {
    fun update(bytesRead: Long, contentLength: Long, done: Boolean)
}
