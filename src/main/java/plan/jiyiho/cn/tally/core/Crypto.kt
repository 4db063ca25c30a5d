/*
 * Seals text into a byte container and opens it again. The magic, a 16-byte salt and a 12-byte
 * nonce are stored in clear ahead of the AES-GCM output, so openFile reads them back at fixed
 * offsets and derives the key again from the passphrase. The cloud pair wraps the same container
 * in base64 and uses the sync code, passed through SyncCode.sanitizeLikePhp, as the passphrase.
 */
package plan.jiyiho.cn.tally.core

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * 加密容器：魔数 TALLYBK1 + 盐 + 随机数 + AES-256-GCM 密文。
 * 密钥由口令经 PBKDF2-HMAC-SHA256 派生；云端容器用同步码作口令，以 base64 文本传输。
 */
object Crypto {
    private const val MAGIC = "TALLYBK1"
    private const val SALT_BYTES = 16
    private const val NONCE_BYTES = 12
    /**
     * The iteration count is not stored in the container, so changing it makes every existing
     * container fail to open.
     */
    private const val ITERATIONS = 120_000

    /** 口令不对（认证标签校验失败）。 */
    class CryptoPasswordException : Exception("口令不对")

    private val random = SecureRandom()

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    /**
     * This hashes the UTF-8 bytes. Each byte prints as two lowercase hex digits, giving 64
     * characters.
     */
    fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    fun isContainerBytes(bytes: ByteArray, magic: String): Boolean {
        val m = magic.toByteArray(Charsets.US_ASCII)
        return bytes.size >= m.size && bytes.copyOf(m.size).contentEquals(m)
    }

    private fun key(passphrase: String, salt: ByteArray): SecretKeySpec {
        val spec = PBEKeySpec(passphrase.toCharArray(), salt, ITERATIONS, 256)
        return SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
    }

    fun sealFile(plain: String, passphrase: String, salt: ByteArray, nonce: ByteArray): ByteArray {
        // The sizes must match the fixed offsets that openFile reads. The caller supplies the salt
        // and nonce, for example from randomBytes.
        require(salt.size == SALT_BYTES && nonce.size == NONCE_BYTES)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(passphrase, salt), GCMParameterSpec(128, nonce))
        // doFinal returns the ciphertext with the 128-bit tag appended.
        return MAGIC.toByteArray(Charsets.US_ASCII) + salt + nonce + cipher.doFinal(plain.toByteArray())
    }

    fun openFile(bytes: ByteArray, passphrase: String): String {
        val head = MAGIC.length
        require(isContainerBytes(bytes, MAGIC) && bytes.size > head + SALT_BYTES + NONCE_BYTES) { "不是加密备份容器" }
        val salt = bytes.copyOfRange(head, head + SALT_BYTES)
        val nonce = bytes.copyOfRange(head + SALT_BYTES, head + SALT_BYTES + NONCE_BYTES)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(passphrase, salt), GCMParameterSpec(128, nonce))
        val plain = try {
            cipher.doFinal(bytes, head + SALT_BYTES + NONCE_BYTES, bytes.size - head - SALT_BYTES - NONCE_BYTES)
        } catch (e: AEADBadTagException) {
            throw CryptoPasswordException()
        }
        return plain.decodeToString()
    }

    fun sealCloud(plain: String, code: String, salt: ByteArray, nonce: ByteArray): String =
        Base64.encodeToString(sealFile(plain, SyncCode.sanitizeLikePhp(code), salt, nonce), Base64.NO_WRAP)

    fun openCloudBase64(container: String, code: String): String =
        openFile(Base64.decode(container.trim(), Base64.DEFAULT), SyncCode.sanitizeLikePhp(code))
}
