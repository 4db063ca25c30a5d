/*
 * Simulates two installs of the app in one Robolectric process by deleting, saving and restoring
 * the app database and the sync-base.gz file between calls to Store.init, all against one
 * LocalServer. firstInstall builds a one-expense ledger, creates a space and uploads revision 1,
 * returning the code a second install binds with. Store and Sync run work on the main looper, so
 * pump drains it until a condition holds, and every write waits for its reload before files are
 * copied or removed. The server keeps one envelope per verifier and refuses a put whose base is
 * not the stored revision, which the conflict test relies on.
 */
package plan.jiyiho.cn.tally.server

import android.app.Application
import android.os.Looper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.ServerBase
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.data.Sync
import plan.jiyiho.cn.tally.stub.LocalServer

/** Cloud sync through the app's Sync and SyncClient against the local sync server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncServerTest {
    private lateinit var server: LocalServer
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before fun start() {
        // Started without files: only the sync path is used, and the server keeps its envelopes in
        // memory for the whole test.
        server = LocalServer.start()
        System.setProperty(ServerBase.PROPERTY, server.url)
    }

    @After fun stop() {
        System.clearProperty(ServerBase.PROPERTY)
        server.stop()
    }

    @Test
    fun uploadThenBindOnFreshInstallDownloadsSameLedger() = runBlocking {
        val code = firstInstall()
        // Captured before the wipe as a pair of lists, so one equality checks accounts and
        // transactions together.
        val ledger = Store.accounts to Store.transactions

        freshInstall()
        Sync.bind(code)
        // Called after bind so the second install fetches revision 1 from the server into its
        // empty ledger.
        Sync.downloadNow()

        assertEquals(Sync.Phase.IDLE, Sync.view.phase)
        // The fresh install must end with the same accounts and transactions as the first, ids and
        // times included.
        assertEquals(ledger, Store.accounts to Store.transactions)
    }

    @Test
    fun writesOnTwoInstallsTakeTheConflictPath() = runBlocking {
        val code = firstInstall()
        // Auto push off, so t-a stays only local and install A still has base revision 1 when its
        // files are saved.
        Sync.setAutoPush(false)
        addDirty("t-a", 800L)
        // Install A's files after t-a, to be restored once B has pushed.
        val saved = saveInstall()

        freshInstall()
        Sync.bind(code)
        // Off here too, so only the explicit pushNow below sends B's ledger.
        Sync.setAutoPush(false)
        addDirty("t-b", 900L)
        Sync.pushNow()
        // B bound at revision 1, so its put matched the stored base and the server moved from 1 to
        // 2.
        assertEquals(2L, Sync.view.remoteRevision)

        // Back to install A, whose base is still revision 1 and whose ledger holds t-1 and t-a.
        restoreInstall(saved)
        // Base revision 1 is stale now: the server answers "conflict" and the app merges revision 2.
        Sync.pushNow()

        // After the merge A records revision 2 as its last revision.
        assertEquals(2L, Store.syncState?.lastRevision)
        assertTrue(Sync.view.message, Sync.view.message.startsWith("已合并云端第 2 版"))
        // t-1 from the first upload, t-a from A's local write and t-b from B's revision 2 all
        // survive the merge.
        assertEquals(setOf("t-1", "t-a", "t-b"), Store.transactions.map { it.id }.toSet())
    }

    /** A ledger with one account and one expense, bound to a new space and uploaded as revision 1. */
    private suspend fun firstInstall(): String {
        Store.init(ctx)
        Sync.init(ctx)
        assertEquals(Mutation.Ok, Store.addAccount(Account("a-1", "现金", "cash", "CNY", 10_000L, null, true, true, null, NOW, NOW)))
        add("t-1", 1_200L)
        // Read before createSpace, so pump waits for a reload after the bind, not one that already
        // happened.
        val v = Store.dataVersion
        Sync.createSpace()
        pump { Sync.bound() && Store.dataVersion > v }
        Sync.uploadNow()
        // Sync's message is the failure text, so a failed upload shows why.
        assertEquals(Sync.view.message, 1L, Sync.view.remoteRevision)
        // This code is what a second install passes to Sync.bind.
        return Sync.code()
    }

    /**
     * Takes the first expense category the Store has, so Store.init must have run; account a-1 is
     * the one firstInstall adds.
     */
    private suspend fun add(id: String, amount: Long) = assertEquals(Mutation.Ok, Store.addTransaction(Transaction(
        id, "expense", amount, NOW, Store.categories.first { it.type == "expense" }.id, "a-1", null, null, "便利店", "", emptyList(),
        null, null, "confirmed", NOW, NOW, null,
    )))

    /** Adds an expense on a bound install and waits for the reload after Sync's dirty mark too. */
    private suspend fun addDirty(id: String, amount: Long) {
        val v = Store.dataVersion
        add(id, amount)
        // Needs two reloads past the start: with dataVersion 4 before the add, it waits for 6 and
        // a dirty mark.
        pump { Store.syncState?.dirtySince != null && Store.dataVersion >= v + 2 }
    }

    private suspend fun freshInstall() {
        // deleteDatabase removes the database together with its journal files.
        ctx.deleteDatabase("tally.db")
        // The base file is removed too, so the new install holds nothing from the first one.
        File(ctx.filesDir, "sync-base.gz").delete()
        Store.init(ctx)
    }

    private fun saveInstall(): File {
        // Kept under the cache dir, which the database and base-file deletes don't touch.
        val dir = File(ctx.cacheDir, "install-a").apply { mkdirs() }
        // Only existing files are copied; a WAL or journal may be absent.
        installFiles().filter { it.exists() }.forEach { it.copyTo(File(dir, it.name), overwrite = true) }
        return dir
    }

    private suspend fun restoreInstall(dir: File) {
        ctx.deleteDatabase("tally.db")
        // Each file the saved set lacks is deleted, so no WAL, journal or base left by install B
        // mixes into install A.
        installFiles().forEach { f -> File(dir, f.name).takeIf { it.exists() }?.copyTo(f, overwrite = true) ?: f.delete() }
        Store.init(ctx)
    }

    /**
     * The WAL and journal go with the database, since SQLite can hold committed writes in them.
     */
    private fun installFiles(): List<File> = listOf("tally.db", "tally.db-wal", "tally.db-journal")
        .map { ctx.getDatabasePath(it) } + File(ctx.filesDir, "sync-base.gz")

    /**
     * Runs the main-thread work Sync launched, until [done]. Store.syncState is set before the
     * write's reload, so [done] waits on dataVersion too: a reload left queued would load this
     * install's ledger into the next one.
     */
    private fun pump(done: () -> Boolean) {
        // Ten-second deadline on wall-clock time.
        val end = System.currentTimeMillis() + 10_000
        do {
            // Runs every task queued on the main looper, including those posted after server
            // replies.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Gives background threads time to post more main-thread work before the next idle.
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        // Fails the test with an IllegalStateException once the deadline passes without done()
        // holding.
        error("timed out")
    }

    /**
     * One fixed time for every record, so ledgers compared across installs can't differ by clock.
     */
    private companion object { const val NOW = 1_760_000_000_000L }
}
