package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.Crypto

/** Seals the backup JSON with the passphrase, using fresh random 16- and 12-byte values. */
fun sealBackup(json: String, passphrase: String): ByteArray =
    Crypto.sealFile(json, passphrase, Crypto.randomBytes(16), Crypto.randomBytes(12))
