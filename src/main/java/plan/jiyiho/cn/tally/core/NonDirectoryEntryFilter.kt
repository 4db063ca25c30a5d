/*
 * Keeps only zip entries that are files, dropping directories.
 */
package plan.jiyiho.cn.tally.core

import java.util.zip.ZipEntry

internal val NonDirectoryEntryFilter: (ZipEntry) -> Boolean = { e -> !e.isDirectory }
