package plan.jiyiho.cn.tally.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import plan.jiyiho.cn.tally.ai.AiMode
import plan.jiyiho.cn.tally.ui.theme.Layout
import plan.jiyiho.cn.tally.ui.theme.LocalScheme
import plan.jiyiho.cn.tally.ui.theme.Space

/** True from the wide breakpoint up (≥840dp): a navigation rail on the left instead of the bottom
 *  dock. Derived from [LocalConfiguration]. */
@Composable
fun rememberWideLayout(): Boolean =
    isWideWidth(LocalConfiguration.current.screenWidthDp)

/** True for medium widths (600–839dp): the bottom dock stays, but capped via
 *  [Layout.chromeMaxWidth] and with a readable [Layout.contentMaxWidth] page column. */
@Composable
fun rememberMediumLayout(): Boolean =
    isMediumWidth(LocalConfiguration.current.screenWidthDp)

/**
 * Shared shell: the page content behind, a top bar, and either a bottom dock (phone / medium) or a
 * navigation rail with an update pill and FAB (wide).
 */
@Composable
fun PageShell(
    tabs: List<Pair<String, String>>,
    current: Int,
    onSelect: (Int) -> Unit,
    onFab: () -> Unit,
    onUpdate: () -> Unit = {},
    // Optional glass backdrop. When provided, the chrome receives a GlassChrome through
    // LocalGlassChrome and the page layer samples it.
    glassBackdrop: LayerBackdrop? = null,
    // Optional source for the progressive edge blur on non-wide layouts.
    edgeBackdrop: LayerBackdrop? = null,
    edgeBlurVisible: Boolean = true,
    aiFabMode: () -> AiMode? = { null },
    topBar: @Composable () -> Unit,
    page: @Composable (Modifier) -> Unit,
) {
    // Both are false on phone widths and never both true.
    val wide = rememberWideLayout()
    val medium = rememberMediumLayout()
    // Caps the top bar to chromeMaxWidth on medium widths.
    val chromeMax = if (medium) Modifier.widthIn(max = Layout.chromeMaxWidth).fillMaxWidth() else Modifier
    // Palette for the page's layer backdrop and the edge blur fade.
    val scheme = LocalScheme.current
    // Glass chrome shared by the top bar, the dock and the FAB; null without a glass backdrop.
    val chrome = glassBackdrop?.let { GlassChrome(backdrop = it) }

    // With an edge backdrop off the wide layout, the page is not status-bar padded; it gets the
    // status-bar inset through LocalPageTopInset instead.
    val edgeBlur = edgeBackdrop != null && !wide
    // Non-zero only when the page skips statusBarsPadding. The inset then reaches the page through
    // LocalPageTopInset instead, so it is never counted twice.
    val topIn = if (edgeBlur) {
        WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    } else {
        0.dp
    }
    val navPad = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // Children draw in order: page, then edge blur, then top bar, then rail or dock on top.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Page content — start-inset past the rail on wide.
        Box(
            Modifier
                .fillMaxSize()
                .then(if (edgeBlur) Modifier else Modifier.statusBarsPadding())
                .padding(start = if (wide) Layout.railWidth else 0.dp),
            // Capped page columns are centered horizontally on medium and wide.
            contentAlignment = when {
                wide || medium -> Alignment.TopCenter
                else -> Alignment.TopStart
            },
        ) {
            // Wraps the page so [rememberPageTopPadding] called inside it sees topIn.
            androidx.compose.runtime.CompositionLocalProvider(LocalPageTopInset provides topIn) {
                // The glass backdrop wins when both are given.
                val pageSample = glassBackdrop ?: edgeBackdrop
                // Page width is capped on wide and medium; the page layer samples the glass
                // backdrop, else the edge backdrop.
                page(
                    if (pageSample != null) {
                        // The same width caps as the no-backdrop branch, with the backdrop layer
                        // added.
                        val m = if (wide) Modifier.widthIn(max = Layout.wideContentMaxWidth)
                        else if (medium) Modifier.widthIn(max = Layout.contentMaxWidth)
                        else Modifier
                        m.layerBackdrop(pageSample)
                    } else {
                        if (wide) Modifier.widthIn(max = Layout.wideContentMaxWidth)
                        else if (medium) Modifier.widthIn(max = Layout.contentMaxWidth)
                        else Modifier
                    },
                )
            }
        }

        // The repeated null check lets edgeBackdrop be passed as non-null.
        if (edgeBlur && edgeBlurVisible && edgeBackdrop != null) {
            EdgeProgressiveBlur(
                edgeBackdrop,
                topIn + Layout.pageTopClearance,
                fromTop = true,
                tint = scheme.paper,
                modifier = Modifier.align(Alignment.TopStart),
            )
            // Covers the dock area: nav-bar inset, dock margin and height, plus 26dp of extra fade
            // above the dock.
            EdgeProgressiveBlur(
                edgeBackdrop,
                navPad + Layout.dockBottomMargin + Layout.dockHeight + 26.dp,
                fromTop = false,
                tint = scheme.paper,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }

        // Top bar over the content, below the status bar.
        if (!wide) {
            // Always status-bar padded, even when the page is not, so the bar sits below the
            // status bar while content scrolls behind it.
            Box(
                Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth()
                    .statusBarsPadding(),
                contentAlignment = Alignment.TopCenter,
            ) {
                // chromeMax is a no-op off medium. On medium the capped bar is centered by the
                // parent's TopCenter.
                Box(chromeMax, contentAlignment = Alignment.TopStart) {
                    // chrome is null without a glass backdrop.
                    androidx.compose.runtime.CompositionLocalProvider(LocalGlassChrome provides chrome) {
                        topBar()
                    }
                }
            }
        }

        // Chrome: rail with update pill and FAB on wide, dock otherwise.
        if (wide) {
            // The page is start-padded by [Layout.railWidth] so it does not sit under the rail.
            NavRail(
                tabs = tabs,
                current = current,
                onSelect = onSelect,
                modifier = Modifier.align(Alignment.CenterStart).fillMaxHeight(),
            )
            // Update pill stacked above the FAB in the bottom-end corner.
            androidx.compose.runtime.CompositionLocalProvider(LocalGlassChrome provides chrome) {
                // Space.s5 is added on top of the nav-bar inset, not inside it.
                Column(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .navigationBarsPadding()
                        .padding(end = Space.s5, bottom = Space.s5),
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(Space.s3),
                ) {
                    // First in the column, so it stacks above the FAB.
                    WideUpdatePill(onUpdate)
                    Fab(
                        onClick = onFab,
                        aiFabMode = aiFabMode,
                    )
                }
            }
        } else {
            androidx.compose.runtime.CompositionLocalProvider(LocalGlassChrome provides chrome) {
                // The dock hosts the FAB itself. There is no update pill off wide.
                Dock(
                    tabs = tabs,
                    current = current,
                    onSelect = onSelect,
                    onFab = onFab,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .then(if (medium) Modifier.widthIn(max = Layout.chromeMaxWidth) else Modifier),
                    aiFabMode = aiFabMode,
                )
            }
        }
    }
}

/**
 * Top padding that clears the [PageShell] top bar. Phone / medium: [Layout.pageTopClearance] plus the
 * top inset the shell provides to the page. Wide: just [Space.s4].
 */
@Composable
fun rememberPageTopPadding(): Dp = if (rememberWideLayout()) {
    // No top bar on wide. LocalPageTopInset is 0.dp there anyway, because edgeBlur requires !wide.
    Space.s4
} else {
    Layout.pageTopClearance + LocalPageTopInset.current
}

/**
 * Defaults to 0.dp, so outside [PageShell], or when the shell adds status-bar padding itself, page
 * top padding is just [Layout.pageTopClearance].
 */
private val LocalPageTopInset =
    androidx.compose.runtime.staticCompositionLocalOf { 0.dp }

/**
 * Medium is 600 to 839dp, since `until` excludes 840. It never overlaps [isWideWidth], and
 * anything below 600 is neither (phone).
 */
fun isMediumWidth(screenWidthDp: Int): Boolean =
    screenWidthDp in 600 until 840

fun isWideWidth(screenWidthDp: Int): Boolean =
    screenWidthDp >= 840
