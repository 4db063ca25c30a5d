package plan.jiyiho.cn.tally.stub

/**
 * Part of the local stand-in server (LocalServer): a small JSON reader and writer on the JDK alone,
 * so the server also runs outside the Android host. Objects read as Map, arrays as List, integral
 * numbers as Long, others as Double.
 */
internal object Json {

    class Bad(message: String) : Exception(message)

    fun parse(text: String): Any? {
        val r = Reader(text)
        val v = r.value()
        r.skipSpace()
        if (r.i != text.length) throw Bad("trailing text at ${r.i}")
        return v
    }

    private class Reader(val s: String) {
        var i = 0

        fun skipSpace() { while (i < s.length && s[i] in " \t\r\n") i++ }

        fun value(): Any? {
            skipSpace()
            if (i >= s.length) throw Bad("unexpected end")
            return when (val c = s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> str()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> if (c == '-' || c.isDigit()) num() else throw Bad("unexpected '$c' at $i")
            }
        }

        private fun word(w: String, v: Any?): Any? {
            if (!s.startsWith(w, i)) throw Bad("bad literal at $i")
            i += w.length
            return v
        }

        private fun obj(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>()
            i++
            skipSpace()
            if (i < s.length && s[i] == '}') { i++; return m }
            while (true) {
                skipSpace()
                if (i >= s.length || s[i] != '"') throw Bad("expected key at $i")
                val k = str()
                skipSpace()
                if (i >= s.length || s[i] != ':') throw Bad("expected ':' at $i")
                i++
                m[k] = value()
                skipSpace()
                if (i >= s.length) throw Bad("unexpected end")
                if (s[i++] == '}') return m
                if (s[i - 1] != ',') throw Bad("expected ',' at ${i - 1}")
            }
        }

        private fun arr(): List<Any?> {
            val l = ArrayList<Any?>()
            i++
            skipSpace()
            if (i < s.length && s[i] == ']') { i++; return l }
            while (true) {
                l.add(value())
                skipSpace()
                if (i >= s.length) throw Bad("unexpected end")
                if (s[i++] == ']') return l
                if (s[i - 1] != ',') throw Bad("expected ',' at ${i - 1}")
            }
        }

        private fun str(): String {
            val b = StringBuilder()
            i++
            while (true) {
                if (i >= s.length) throw Bad("unterminated string")
                val c = s[i++]
                when {
                    c == '"' -> return b.toString()
                    c == '\\' -> {
                        if (i >= s.length) throw Bad("unterminated string")
                        when (val e = s[i++]) {
                            '"', '\\', '/' -> b.append(e)
                            'b' -> b.append('\b'); 'f' -> b.append('\u000C')
                            'n' -> b.append('\n'); 'r' -> b.append('\r'); 't' -> b.append('\t')
                            'u' -> {
                                if (i + 4 > s.length) throw Bad("bad escape")
                                b.append(s.substring(i, i + 4).toIntOrNull(16)?.toChar() ?: throw Bad("bad escape"))
                                i += 4
                            }
                            else -> throw Bad("bad escape '\\$e'")
                        }
                    }
                    c < ' ' -> throw Bad("control character in string")
                    else -> b.append(c)
                }
            }
        }

        private fun num(): Any {
            val start = i
            if (s[i] == '-') i++
            while (i < s.length && (s[i].isDigit() || s[i] in ".eE+-")) i++
            val t = s.substring(start, i)
            return t.toLongOrNull() ?: t.toDoubleOrNull()?.takeIf { it.isFinite() } ?: throw Bad("bad number '$t'")
        }
    }

    fun write(v: Any?): String = StringBuilder().also { write(v, it) }.toString()

    private fun write(v: Any?, b: StringBuilder) {
        when (v) {
            null -> b.append("null")
            is String -> {
                b.append('"')
                for (c in v) when {
                    c == '"' -> b.append("\\\"")
                    c == '\\' -> b.append("\\\\")
                    c == '\n' -> b.append("\\n")
                    c == '\r' -> b.append("\\r")
                    c == '\t' -> b.append("\\t")
                    c < ' ' -> b.append("\\u%04x".format(c.code))
                    else -> b.append(c)
                }
                b.append('"')
            }
            is Boolean, is Int, is Long -> b.append(v)
            is Number -> b.append(v.toDouble().let { if (it == Math.floor(it) && Math.abs(it) < 1e15) it.toLong().toString() else it.toString() })
            is Map<*, *> -> {
                b.append('{')
                v.entries.forEachIndexed { n, (k, x) ->
                    if (n > 0) b.append(',')
                    write(k.toString(), b); b.append(':'); write(x, b)
                }
                b.append('}')
            }
            is List<*> -> {
                b.append('[')
                v.forEachIndexed { n, x -> if (n > 0) b.append(','); write(x, b) }
                b.append(']')
            }
            else -> write(v.toString(), b)
        }
    }
}
