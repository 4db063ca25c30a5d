/*
 * Formats one byte as two lowercase hex digits, so byte 10 becomes 0a.
 */
package plan.jiyiho.cn.tally.core

internal val ByteHexFormatter: (Byte) -> CharSequence = { b -> "%02x".format(b) }
