/*
 * Tests request helpers against an OkHttpClient that never touches the network, because the last
 * interceptor in each chain answers with a canned 200 response. Each test builds a fresh client
 * through call, adding interceptors in the order given. The tests cover retrying on IOException, a
 * file-backed response body, file-name extraction from headers and URLs, and tag lookup on
 * requests. tagOf reads a tag from inside the chain, so the lookup sees the request exactly as the
 * client passes it along.
 */
package cn.brilanor.okhttp

import cn.brilanor.okhttp.file.DlProgressCallback
import cn.brilanor.okhttp.file.FileResponseBody
import cn.brilanor.okhttp.file.UpProgressCallback
import coil.request.Parameters
import okhttp3.Headers.Companion.headersOf
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.io.IOException

class OkHttpTest {

    private val request = Request.Builder().url("http://localhost/").build()

    /**
     * The last interceptor passed must respond without calling proceed, or the client would try to
     * connect to localhost.
     */
    private fun call(request: Request, vararg interceptors: Interceptor): Response =
        OkHttpClient.Builder().apply { interceptors.forEach { addInterceptor(it) } }.build()
            .newCall(request).execute()

    /**
     * The response is tied to the chain's own request, and its body defaults to an empty one.
     */
    private fun Interceptor.Chain.respond(body: ResponseBody = "".toResponseBody()) = Response.Builder()
        .request(request()).protocol(Protocol.HTTP_1_1).code(200).message("OK").body(body).build()

    /**
     * Returns null when getTag finds nothing for T.
     */
    private inline fun <reified T : Any> tagOf(request: Request): T? {
        var found: T? = null
        call(request, Interceptor { found = it.request().getTag<T>(); it.respond() })
        return found
    }

    @Test
    fun retryInterceptor() {
        var attempts = 0
        // Attempts 1 and 2 throw and attempt 3 responds, so the test expects RetryInterceptor to
        // re-run the chain up to a third attempt.
        assertEquals(200, call(request, RetryInterceptor(), Interceptor {
            if (++attempts < 3) throw IOException() else it.respond()
        }).code)
        attempts = 0
        val failAlways = Interceptor { throw IOException("attempt ${++attempts}") }
        // Every attempt fails here, and the expected message "attempt 3" means the third failure
        // is rethrown with no fourth try.
        assertEquals("attempt 3", assertThrows<IOException> { call(request, RetryInterceptor(), failAlways) }.message)
    }

    @Test
    fun fileResponseBody() {
        val file = File.createTempFile("body", ".txt").apply { writeText("file body"); deleteOnExit() }
        val body = call(request, Interceptor { it.respond(FileResponseBody(file, "text/plain".toMediaType())) }).body!!
        // "file body" is 9 ASCII characters, so 9 bytes when writeText stores it as UTF-8.
        assertEquals(9, body.contentLength())
        assertEquals("text/plain".toMediaType(), body.contentType())
        assertEquals("file body", body.string())
    }

    @Test
    fun getFileName() {
        assertEquals("a b's.txt", headersOf("Content-Disposition", "attachment; filename=\"a b's.txt\"").getFileName())
        // The percent-encoded UTF-8 filename* value is expected to take precedence over the plain
        // filename.
        val encoded = "attachment; filename=\"plain.txt\"; filename*=UTF-8''%E6%96%87%E4%BB%B6.txt"
        assertEquals("文件.txt", headersOf("Content-Disposition", encoded).getFileName())
        assertNull(headersOf().getFileName())

        // The expected order is the filename query parameter, then name, then the last path
        // segment; a trailing slash leaves an empty last segment, giving "".
        assertEquals("f", "http://localhost/a/last?name=n&filename=f".toHttpUrl().getFileName())
        assertEquals("n", "http://localhost/a/last?name=n".toHttpUrl().getFileName())
        assertEquals("last", "http://localhost/a/last".toHttpUrl().getFileName())
        assertEquals("", "http://localhost/a/".toHttpUrl().getFileName())
    }

    @Test
    fun getTag() {
        var progress = 0f
        val dl = DlProgressCallback { progress = it }
        // Callbacks stored in coil Parameters under these keys are expected to be found by getTag
        // through their type.
        val parameters = Parameters.Builder().set("DlProgressCallback", dl)
            .set("UpProgressCallback", UpProgressCallback { progress = it }).build()
        val coil = request.newBuilder().tag(Parameters::class.java, parameters).build()
        assertSame(dl, tagOf<DlProgressCallback>(coil))
        tagOf<UpProgressCallback>(coil)!!.update(0.5f)
        assertEquals(0.5f, progress)

        // Parameters.EMPTY holds neither key, so the lookup has to fall back to the request's own
        // typed tags.
        val plain = request.newBuilder().tag(Parameters::class.java, Parameters.EMPTY)
            .tag(DlProgressCallback::class.java, dl).tag(String::class.java, "tag").build()
        assertSame(dl, tagOf<DlProgressCallback>(plain))
        assertEquals("tag", tagOf<String>(plain))
    }

}
