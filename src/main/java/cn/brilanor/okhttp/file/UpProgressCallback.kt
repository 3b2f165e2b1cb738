package cn.brilanor.okhttp.file

/**
 * As a fun interface, a Kotlin lambda can be passed here directly.
 */
fun interface UpProgressCallback {

    /**
     * 更新文件上传进度
     * @param progress 上传进度
     */
    fun update(progress: Float)

}
