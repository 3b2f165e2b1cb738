/*
 * Extensions that find progress callbacks attached to an OkHttp request and work out a download
 * file name. The name comes from the Content-Disposition header of a response, or else from the
 * request URL.
 */
package cn.brilanor.okhttp

import cn.brilanor.okhttp.file.DlProgressCallback
import cn.brilanor.okhttp.file.UpProgressCallback
import coil.request.Parameters
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.Request
import java.net.URLDecoder

/**
 * For DlProgressCallback or UpProgressCallback, this first reads the value under the key of the
 * same name from a Coil Parameters tag. If that value is absent or of another type, it falls back
 * to the plain tag stored for T.
 */
inline fun <reified T : Any> Request.getTag(): T? {
    if (T::class.java == DlProgressCallback::class.java) {
        val dlProgressCallback = tag(Parameters::class.java)?.value("DlProgressCallback")
        if (dlProgressCallback is DlProgressCallback) {
            return T::class.java.cast(dlProgressCallback)
        }
    }
    if (T::class.java == UpProgressCallback::class.java) {
        val upProgressCallback = tag(Parameters::class.java)?.value("UpProgressCallback")
        if (upProgressCallback is UpProgressCallback) {
            return T::class.java.cast(upProgressCallback)
        }
    }
    return tag(T::class.java)
}


//------------------------------------文件工具类------------------------------------

fun Headers.getFileName(): String? = get("Content-Disposition")
    ?.split(';')
    ?.run {
        // The "filename*" part is preferred, because the second search would match it as well. For
        // `attachment; filename="a.txt"`, the text after '=' is `"a.txt"`, and stripping the
        // quotes gives a.txt.
        find { it.contains("filename*") } ?: find { it.contains("filename") }
    }
    ?.split('=')?.get(1)
    ?.removeSurrounding("\"")
    ?.let { filename ->
        if (filename.contains('\'') && get("Content-Disposition")!!.contains("filename*")) {
            // filename*=UTF-8''%E6%96%87%E4%BB%B6%E5%90%8D
            val names = filename.split('\'').filter { it.isNotBlank() }
            // Splitting on quote marks and dropping blanks leaves the charset first and the
            // percent-encoded name second.
            URLDecoder.decode(names[1], names[0])
        } else {
            filename
        }
    }


/**
 * Tries the "filename" query parameter first, then "name", and finally the last path segment.
 */
fun HttpUrl.getFileName(): String = queryParameter("filename")
    ?: queryParameter("name")
    ?: pathSegments.last()

//--------------------------------------------------------------------------------
