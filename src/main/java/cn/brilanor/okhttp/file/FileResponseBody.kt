package cn.brilanor.okhttp.file

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.BufferedSource
import okio.buffer
import okio.source
import java.io.File

class FileResponseBody(
        val file: File,
        private val contentType: MediaType?
) : ResponseBody() {

    /**
     * Read from the file on every call. File.length() gives 0 if the file is missing.
     */
    override fun contentLength(): Long {
        return file.length()
    }

    private val source by lazy { file.source().buffer() }

    /**
     * The first call opens the file; later calls and close() get the same source.
     */
    override fun source(): BufferedSource {
        return source
    }

    override fun contentType(): MediaType? {
        return contentType
    }

}
