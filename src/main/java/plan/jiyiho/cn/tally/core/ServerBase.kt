package plan.jiyiho.cn.tally.core

import java.net.URI

/**
 * 服务器地址的开关：系统属性 tally.serverBase 写着本机服务的基址（如 http://127.0.0.1:PORT）时，
 * 打开的服务器 URL 改指向它，原主机名成为路径的第一段；没设时代码里的 URL 照旧。
 */
object ServerBase {
    const val PROPERTY = "tally.serverBase"

    fun url(original: String): String {
        val base = System.getProperty(PROPERTY)?.trim()?.trimEnd('/')
        if (base.isNullOrEmpty()) return original
        val u = URI(original)
        return base + "/" + u.host + u.rawPath.orEmpty() + (u.rawQuery?.let { "?$it" } ?: "")
    }
}
