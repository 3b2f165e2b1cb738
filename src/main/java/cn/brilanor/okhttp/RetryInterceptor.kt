/*
 * Interceptor that repeats a request after an IOException. When the retries run out, it rethrows
 * the last exception.
 */
package cn.brilanor.okhttp

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class RetryInterceptor(
    /** 重试次数 */
    private val retryCount: Int = 2
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        return try {
            chain.proceed(chain.request())
        } catch (exception: IOException) {
            retry(0, exception, chain)
        }
    }

    private fun retry(
        count: Int,
        exception: IOException,
        chain: Interceptor.Chain
    ): Response {
        // With the default retryCount of 2, counts 0 and 1 each try again and count 2 throws, so
        // there are three attempts in all.
        return if (count >= retryCount) throw exception else {
            try {
                chain.proceed(chain.request())
            } catch (exception: IOException) {
                retry(count + 1, exception, chain)
            }
        }
    }

}
