/*
 * Checks the transaction search, where each query term must match some field of the row, and the
 * translation of UI words into other languages.
 */
package plan.jiyiho.cn.tally.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SearchI18nTest {
    private val categories = defaultCategories()
    private val txn = Ledger.txn("s1", "expense", 2_850L, Ledger.T0, "cat_taxi", merchant = "滴滴出行", tags = listOf("t_trip"))

    private fun matches(q: String) = transactionMatchesQuery(txn, q, Ledger.accounts, categories, Ledger.tags)

    @Test
    fun everyTermMustMatchSomeField() {
        // Merchant, category name and tag name each match one term here.
        assertTrue(matches("滴滴 打车 旅行"))
        // Terms are split on a full-width space too, and 28.5 matches the 2_850 amount.
        assertTrue(matches("交通　28.5"))
        assertTrue(matches("滴行"))
        // One term that matches no field fails the whole query.
        assertFalse(matches("滴滴 工资"))
    }

    @Test
    fun translatesToEnglishAndTraditional() {
        assertEquals("Dining", I18n.translate("餐饮", I18n.Lang.EN))
        assertEquals("餐飲", I18n.translate("餐饮", I18n.Lang.ZH_TW))
        // For Japanese this word comes back in English.
        assertEquals("Settings", I18n.translate("设置", I18n.Lang.JA))
    }
}
