/*
 * Shared helpers for reading bill files. They read a zip entry into memory under a 64 MiB cap,
 * flatten HTML cells to plain text and turn spreadsheet cell references into column numbers.
 */
package plan.jiyiho.cn.tally.core

import java.io.ByteArrayOutputStream
import java.io.InputStream

/** 账单文件读取的公用部分：压缩项读取、HTML 单元格清理、xlsx 列号换算。 */
object BillImporter {
    private const val MAX_ENTRY_BYTES = 64L * 1024 * 1024
    private val TAG = Regex("<[^>]*>")
    private val ENTITY = Regex("&(#[xX]?[0-9a-fA-F]+|[a-zA-Z]+);")
    private val SPACES = Regex("\\s+")

    /** 读出一个压缩项的全部字节；超过 64 MiB（声明或实际）时拒绝。 */
    fun readEntry(input: InputStream, uncompressedSize: Long): ByteArray {
        if (uncompressedSize > MAX_ENTRY_BYTES) throw IllegalArgumentException("账单文件太大")
        // A negative declared size, as reported for unknown entry sizes, starts the buffer empty.
        // Larger sizes start it at 1 MiB at most.
        val out = ByteArrayOutputStream(uncompressedSize.coerceIn(0L, 1L shl 20).toInt())
        val buf = ByteArray(8192)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            // The actual byte count is checked as well, because the declared size may be missing
            // or wrong.
            if (out.size() > MAX_ENTRY_BYTES) throw IllegalArgumentException("账单文件太大")
        }
        return out.toByteArray()
    }

    /** 去掉标签、反解实体、合并空白。 */
    fun cleanHtml(html: String): String =
        ENTITY.replace(TAG.replace(html, " "), HtmlEntityReplacer).replace(SPACES, " ").trim()

    /** 单元格引用的列号（从 0 起），例如 "B3" → 1；没有列字母时为 null。 */
    fun columnIndex(ref: String?): Int? {
        val letters = ref?.takeWhile { it in 'A'..'Z' || it in 'a'..'z' }?.uppercase()
        if (letters.isNullOrEmpty()) return null
        // Letters are read as base 26 with A = 1, then shifted to start at 0. For example, "AA7"
        // gives 1 * 26 + 1 - 1 = 26.
        return letters.fold(0) { acc, c -> acc * 26 + (c - 'A' + 1) } - 1
    }
}
