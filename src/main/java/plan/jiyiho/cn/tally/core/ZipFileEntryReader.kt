/*
 * Opens the named entry of a ZipFile and reads it via BillImporter.readEntry, closing the entry
 * stream afterwards. A name absent from entries makes getValue throw.
 */
package plan.jiyiho.cn.tally.core

import java.util.zip.ZipEntry
import java.util.zip.ZipFile

internal class ZipFileEntryReader(
    private val zip: ZipFile,
    private val entries: Map<String, ZipEntry>
) : (String, Long) -> ByteArray {
    override fun invoke(name: String, uncompressedSize: Long): ByteArray =
        zip.getInputStream(entries.getValue(name)).use { BillImporter.readEntry(it, uncompressedSize) }
}
