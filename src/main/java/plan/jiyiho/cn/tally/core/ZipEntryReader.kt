/*
 * Reads the stream's current entry via BillImporter.readEntry and ignores name, so the stream must
 * already be positioned at that entry.
 */
package plan.jiyiho.cn.tally.core

import java.util.zip.ZipInputStream

internal class ZipEntryReader(private val zip: ZipInputStream) : (String, Long) -> ByteArray {
    override fun invoke(name: String, uncompressedSize: Long): ByteArray =
        BillImporter.readEntry(zip, uncompressedSize)
}
