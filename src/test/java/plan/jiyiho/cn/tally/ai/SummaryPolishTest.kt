/*
 * Builds the monthly summary for a ledger with one 36.50 taxi expense and runs its wording polish
 * twice: once with a file that starts with the GGUF magic and once with one that does not. The
 * polished text may reword the summary, but every number in it must already appear in the
 * rule-based text. With the non-model file the rule text must come back unchanged. As in the other
 * local engine tests, the ABI fields are forced to arm64 and the database is wiped first.
 */
package plan.jiyiho.cn.tally.ai

import android.app.Application
import android.os.Build
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.core.buildMonthlySummary
import plan.jiyiho.cn.tally.core.polishWithLocalModel
import plan.jiyiho.cn.tally.data.Store

/** The monthly summary's wording polish on the local engine (the tally_ai stand-in). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SummaryPolishTest {
    @get:Rule val dir = TemporaryFolder()

    @Test
    fun polishKeepsTheFiguresOrFallsBackToTheRuleText() = runBlocking {
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_64_BIT_ABIS", arrayOf("arm64-v8a"))
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("arm64-v8a"))
        val ctx = RuntimeEnvironment.getApplication()
        ctx.deleteDatabase("tally.db")
        Store.init(ctx)
        val now = System.currentTimeMillis()
        Store.addAccount(Account("a-1", "现金", "cash", "CNY", 100_000L, null, true, true, null, now, now))
        Store.addTransaction(Transaction("t-1", "expense", 3_650L, now, "cat_taxi", "a-1", null, null, "滴滴", "",
            emptyList(), null, null, "confirmed", now, now, null))
        val summary = buildMonthlySummary(Store.transactions, Store.categories, Store.accounts, Store.settings, now)
        // Only the magic and 64 zero bytes; the file goes by path straight to the polish, not
        // through the model store.
        val model = dir.newFile("m.gguf").apply { writeBytes("GGUF".toByteArray() + ByteArray(64)) }

        val polished = polishWithLocalModel(summary, model.path, 4096)

        // Collects every integer or decimal, such as 36.50 from 3_650 minor units, and requires
        // each to be a substring of the rule text, so no figure is invented or changed.
        val figures = Regex("\\d+(?:\\.\\d+)?").findAll(polished).map { it.value }.toList()
        assertTrue(polished, figures.isNotEmpty() && figures.all { it in summary.ruleText })
        val notModel = dir.newFile("x.gguf").apply { writeText("not a model") }
        // A file without the magic must make the polish return the rule text as it is.
        assertEquals(summary.ruleText, polishWithLocalModel(summary, notModel.path, 4096))
    }
}
