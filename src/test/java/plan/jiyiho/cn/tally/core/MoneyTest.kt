/*
 * Amounts are parsed into minor units and formatted back: ¥1,234.56 is 123456, zero is refused,
 * CNY allows two decimals and JPY allows none.
 */
package plan.jiyiho.cn.tally.core

import org.junit.Assert.assertEquals
import org.junit.Test

class MoneyTest {
    @Test
    fun parsesAndFormatsAmounts() {
        assertEquals(Money.Parsed.Ok(123456), Money.parseInput("¥1,234.56"))
        assertEquals("¥1,234.56", Money.format(123456))
        assertEquals(Money.Parsed.Fail("金额需大于 0"), Money.parseInput("0"))
        assertEquals(Money.Parsed.Fail("CNY 最多保留 2 位小数"), Money.parseInput("1.234"))
        assertEquals(Money.Parsed.Fail("JPY 只收整数金额"), Money.parseInput("100.5", "JPY"))
    }
}
