/*
 * Skips directory entries and returns the next file entry's name, or null at the end of the
 * stream, leaving the stream at that entry's data.
 */
package plan.jiyiho.cn.tally.core

import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

internal class NextEntryNameReader(private val zip: ZipInputStream) : () -> String? {
    override fun invoke(): String? {
        var entry: ZipEntry? = zip.nextEntry
        while (entry != null && entry.isDirectory) entry = zip.nextEntry
        return entry?.name
    }
}
