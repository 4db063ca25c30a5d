/*
 * Creates, cleans up and checks sync codes of 22 symbols from ALPHABET, which leaves out I, L, O,
 * 0 and 1. Codes are shown in dash-separated groups by group. verifier hashes the sanitized code
 * through Crypto.sha256Hex.
 */
package plan.jiyiho.cn.tally.core

import java.security.SecureRandom

object SyncCode {
    const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
    const val LENGTH = 22

    private val secureRandom = SecureRandom()

    /**
     * A caller may pass its own SecureRandom; otherwise the shared instance is used.
     */
    fun generate(random: SecureRandom = secureRandom): String {
        val raw = buildString {
            repeat(LENGTH) {
                append(ALPHABET[random.nextInt(ALPHABET.length)])
            }
        }
        return group(raw)
    }

    fun normalize(input: String?): String {
        val raw = (input ?: "")
            .uppercase()
            .filter { it in 'A'..'Z' || it in '0'..'9' }
            .take(LENGTH)
        // Only full-length input is regrouped, so 22 characters become 5-5-5-5-2 with four dashes;
        // shorter partial input comes back without dashes.
        return if (raw.length == LENGTH) group(raw) else raw
    }

    fun raw(code: String): String = code.replace("-", "")

    fun isValid(code: String?): Boolean {
        val raw = (code ?: "").replace("-", "")
        return raw.length == LENGTH && raw.all { it in ALPHABET }
    }

    fun verifier(code: String): String = Crypto.sha256Hex(sanitizeLikePhp(code))

    fun isValidForServer(code: String): Boolean {
        // Unlike normalize there is no truncation, so input with extra letters or digits fails the
        // length check.
        val raw = sanitizeLikePhp(code)
        return raw.length == LENGTH && raw.all { it in ALPHABET }
    }

    fun sanitizeLikePhp(code: String): String =
        code.filter { ch ->
            ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9'
        }.uppercase()

    /**
     * Needs at least 20 characters, or slice throws.
     */
    fun group(raw: String): String =
        listOf(
            raw.slice(0 until 5),
            raw.slice(5 until 10),
            raw.slice(10 until 15),
            raw.slice(15 until 20),
            raw.slice(20 until raw.length),
        ).joinToString("-")
}
