/*
 * Round-trips a three-row ledger through the backup format. The ledger is serialized to JSON with
 * an export time and app version, sealed under a passphrase with fresh random bytes, and opened
 * again. The opened backup must equal the sorted form of the original snapshot, and opening it
 * with another passphrase must throw the password error rather than return data.
 */
package plan.jiyiho.cn.tally.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BackupSealTest {
    private val day = 86_400_000L
    private val ledger = Ledger.snapshot(listOf(
        Ledger.txn("x1", "expense", 3_500L, Ledger.T0 + day, "cat_food", merchant = "午餐", tags = listOf("t_trip")),
        Ledger.txn("x2", "income", 900_000L, Ledger.T0 + 2 * day, "cat_salary", account = "a_bank"),
        Ledger.txn("x3", "transfer", 20_000L, Ledger.T0 + 3 * day, account = null, from = "a_bank", to = "a_cash"),
    ))

    @Test
    fun sealedBackupOpensToTheSameLedger() {
        val json = serializeBackup(ledger, "2026-01-05T00:00:00Z", "1.0")
        // Two fresh random arrays of 16 and 12 bytes are passed, so two seals of the same input
        // differ.
        val sealed = Crypto.sealFile(json, "口令 pass", Crypto.randomBytes(16), Crypto.randomBytes(12))
        assertTrue(Crypto.isContainerBytes(sealed, "TALLYBK1"))
        // The parsed snapshot is compared with sortedSnapshot of the ledger, not with the ledger
        // in its insertion order.
        assertEquals(sortedSnapshot(ledger), parseBackup(Crypto.openFile(sealed, "口令 pass")).snapshot)
    }

    @Test
    fun wrongPassphraseIsRefused() {
        val sealed = Crypto.sealFile(serializeBackup(ledger, "2026-01-05T00:00:00Z", "1.0"), "right",
            Crypto.randomBytes(16), Crypto.randomBytes(12))
        assertThrows(Crypto.CryptoPasswordException::class.java) { Crypto.openFile(sealed, "wrong") }
    }
}
