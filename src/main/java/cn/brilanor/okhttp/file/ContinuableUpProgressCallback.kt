/*
 * Passes every UpProgressCallback call through to callback and adds existLength.
 */
package cn.brilanor.okhttp.file

internal class ContinuableUpProgressCallback(
        val existLength: Long,
        callback: UpProgressCallback
) : UpProgressCallback by callback
