/*
 * Checks the two theme helpers: isDarkTheme, which maps the light, dark or system setting and the
 * system night flag to a dark choice, and schemeFor, which turns a colour-theme name and mode into
 * a colour scheme. schemeFor is called both with and without a Context; the luminance checks use
 * the first form and the palette and fallback checks the second.
 */
package plan.jiyiho.cn.tally.ui

import android.content.Context
import android.content.res.Configuration
import androidx.compose.ui.graphics.luminance
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import plan.jiyiho.cn.tally.core.ColorTheme
import plan.jiyiho.cn.tally.ui.theme.isDarkTheme
import plan.jiyiho.cn.tally.ui.theme.schemeFor

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ThemeTest {
    /**
     * Configuration's night-mode values, passed in as the system flag.
     */
    private val night = Configuration.UI_MODE_NIGHT_YES
    private val day = Configuration.UI_MODE_NIGHT_NO

    @Test
    fun themeSwitchOverridesOrFollowsTheSystem() {
        assertFalse(isDarkTheme("light", night))
        assertTrue(isDarkTheme("dark", day))
        assertTrue(isDarkTheme("system", night))
        assertFalse(isDarkTheme("system", day))
    }

    @Test
    fun eachColourThemeResolvesALightAndADarkScheme() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val themes = listOf(ColorTheme.WARM, ColorTheme.GOOGLE, ColorTheme.MATERIAL_YOU, ColorTheme.IOS27)
        for (t in themes) {
            // Luminance runs from 0 for black to 1 for white, so above 0.5 means light paper and
            // below 0.5 dark paper.
            assertTrue(t, schemeFor(ctx, t, dark = false).paper.luminance() > 0.5f)
            assertTrue(t, schemeFor(ctx, t, dark = true).paper.luminance() < 0.5f)
        }
        // Every preset has its own palette; an unknown name falls back to the warm one.
        assertEquals(themes.size, themes.map { schemeFor(it, false).violet }.toSet().size)
        assertEquals(schemeFor(ColorTheme.WARM, true), schemeFor("nope", true))
    }
}
