package cn.brilanor.okhttp.file

/**
 * As a fun interface, a Kotlin lambda can be passed here directly.
 */
fun interface DlProgressCallback {

    /**
     * 更新文件下载进度
     * @param progress 下载进度
     */
    fun update(progress: Float)

}
