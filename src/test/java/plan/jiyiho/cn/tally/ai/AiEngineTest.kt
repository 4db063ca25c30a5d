/*
 * Runs three AI jobs end to end against throwaway model files. The first imports a model and turns
 * a short typed entry into a draft that is then booked. The second answers a question from a
 * ledger digest, and the third classifies bill rows while reporting progress. Before each test the
 * build ABIs are forced to arm64, the database is wiped and the store reopened with one cash
 * account of 100_000 minor units, so every test starts from the same ledger. Model state changes
 * are awaited by polling.
 */
package plan.jiyiho.cn.tally.ai

import android.app.Application
import android.net.Uri
import android.os.Build
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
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
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store

/** The AI jobs through the app's own code, on the tally_ai stand-in (target/native). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AiEngineTest {
    @get:Rule val dir = TemporaryFolder()
    /**
     * Read through a getter so each use gets the current test application.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val now = System.currentTimeMillis()

    @Before fun open() = runBlocking {
        // The local engine runs on arm64 phones only.
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_64_BIT_ABIS", arrayOf("arm64-v8a"))
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("arm64-v8a"))
        // Deleting the database before init keeps rows from another test out of this one, since
        // Store is one shared object.
        ctx.deleteDatabase("tally.db")
        Store.init(ctx)
        val m = Store.addAccount(Account("a-1", "现金", "cash", "CNY", 100_000L, null, true, true, null, now, now))
        assertEquals(m.toString(), Mutation.Ok, m)
    }

    @Test
    fun spokenTaxiEntryBecomesADraftThatConfirmsIntoATransaction() = runBlocking {
        AiModelStore.init(ctx)
        // The state before the import is kept so the wait below can tell a new result from the old
        // one by identity.
        val before = AiModelStore.state
        AiModelStore.importFrom(Uri.fromFile(model("mini.gguf")))
        // Polls until the store holds a different state object that is final, either Ready or
        // Failed; a Failed state is then shown through the assertion message.
        val state = waitFor {
            AiModelStore.state.takeIf { it !== before && (it is AiModelState.Ready || it is AiModelState.Failed) }
        }
        assertTrue(state.toString(), state is AiModelState.Ready)
        val spec = AiModelStore.readySpec!!
        val plan = AiEntryPlan.build(Store.categories, Store.accounts)!!

        val pieces = StringBuilder()
        val raw = AiEngine.generate(
            AiModelStore.modelPath()!!, spec.contextTokens,
            AiPrompts.chat(plan.system, AiEntryPlan.userPrompt("打车 30", null), spec.hasThinkBlock),
            72, grammar = plan.grammar, onPiece = { pieces.append(it) },
        )
        // The streamed pieces must join up to exactly the returned text.
        assertEquals(raw, pieces.toString())
        // Interpreting the entry in CNY gives 30 × 100 = 3_000 minor units, booked to the fallback
        // account a-1 because the text names no account.
        val outcome = plan.interpret(raw, "CNY", now, fallbackAccountId = "a-1", userText = "打车 30")
        val draft = (outcome as AiEntryOutcome.Draft).draft
        assertEquals(listOf("expense", 3_000L, "cat_taxi", "打车", "a-1"),
            listOf(draft.type, draft.amountMinor, draft.categoryId, draft.merchant, draft.accountId))

        // Confirming books the draft as the entry sheet does.
        val tx = Transaction(Store.newId(), draft.type, draft.amountMinor, draft.occurredAt, draft.categoryId,
            draft.accountId, null, null, draft.merchant, draft.note, emptyList(), null, null, "confirmed", now, now, null)
        assertEquals(Mutation.Ok, Store.addTransaction(tx))
        // The 100_000 opening balance minus the 3_000 expense leaves 97_000.
        assertEquals(97_000L, Store.balanceOf("a-1"))
    }

    @Test
    fun insightChatAnswersFromTheLedgerDigest() = runBlocking {
        Store.addTransaction(Transaction("t-1", "expense", 3_000L, now, "cat_taxi", "a-1", null, null, "滴滴", "",
            emptyList(), null, null, "confirmed", now, now, null))
        // The digest is built after the expense is stored, so the 30.00 taxi fare is in it.
        val digest = AiLedgerDigest.build(Store.transactions, Store.categories, Store.accounts, "CNY", 0L, now)
        val prompt = AiChatPrompts.chatTurns(AiChatPrompts.insightSystem(digest, now), emptyList(), "本月支出多少？")

        val reply = AiChatPrompts.cleanReply(
            AiEngine.generate(model("chat.gguf").path, 4096, prompt, AiChatPrompts.MAX_TOKENS,
                temperature = AiChatPrompts.INSIGHT_TEMPERATURE),
        )

        // The reply must state the 30 spent, and every line of it must appear verbatim in the
        // digest, so no line from outside the ledger text passes.
        assertTrue(reply, "支出 30" in reply && reply.lines().all { it in digest })
    }

    @Test
    fun billRowClassificationReportsProgress() = runBlocking {
        // Rows 0 and 1 share merchant and text, so the three rows make two distinct inputs, hence
        // the total of 2 in the progress reports.
        val rows = listOf(
            AiRowInput(0, "expense", "滴滴出行", "快车", ""),
            AiRowInput(1, "expense", "滴滴出行", "快车", ""),
            AiRowInput(2, "expense", "美团外卖", "午餐", ""),
        )
        val categories = listOf(AiCategory("cat_taxi", "交通 / 打车", "expense"), AiCategory("cat_food", "餐饮", "expense"))
        val phases = mutableListOf<Triple<AiPhase, Int, Int>>()

        // Rows with the same merchant and text go to the model once.
        runCatching {
            BillAiClassifier.suggest(model("rows.gguf").path, 4096, rows, categories, onPhase = { p, done, total ->
                phases += Triple(p, done, total)
            })
        }

        assertTrue(phases.toString(), Triple(AiPhase.ANALYZING, 1, 2) in phases)
        // The last report must be 2 of 2, so progress ends on the final distinct input.
        assertEquals(Triple(AiPhase.ANALYZING, 2, 2), phases.last())
    }

    /** A file with the GGUF magic, over the 1 MiB the import asks for. */
    private fun model(name: String): File = dir.newFile(name).apply {
        // Four magic bytes followed by 1_048_576 zero bytes, 1_048_580 bytes in all.
        outputStream().use { it.write("GGUF".toByteArray()); it.write(ByteArray(1024 * 1024)) }
    }

    /**
     * Calls get every 20 ms for up to 30 seconds and returns its first non-null value; on timeout
     * it throws, which fails the test.
     */
    private fun <T : Any> waitFor(get: () -> T?): T {
        val until = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < until) {
            get()?.let { return it }
            Thread.sleep(20)
        }
        error("timed out")
    }
}
