package plan.jiyiho.cn.tally.core

import java.util.zip.ZipEntry

/**
 * Keeps file entries only, so directories never reach the readers.
 */
private val NonDirectoryEntryFilter: (ZipEntry) -> Boolean = { e -> !e.isDirectory }
