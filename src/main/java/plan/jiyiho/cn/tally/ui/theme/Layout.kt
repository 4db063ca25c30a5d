package plan.jiyiho.cn.tally.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Component layout constants.
 */
object Layout {
    /** Floating dock geometry. */
    val dockSideMargin: Dp = 12.dp
    val dockBottomMargin: Dp = 12.dp
    /** Gap between the dock and the FAB. */
    val dockGap: Dp = 8.dp
    val tabbarPadding: Dp = 6.dp
    val tabbarBorder: Dp = 1.dp
    /**
     * A minimum, not a fixed height.
     */
    val tabMinHeight: Dp = 52.dp
    val tabIconLabelGap: Dp = 0.dp
    /**
     * Equal to fab and tabMinHeight (52 dp), and Radius.dock is half of it (26 dp).
     */
    val dockHeight: Dp = 52.dp
    /** Dock width clamp. */
    val dockMaxWidth: Dp = 320.dp

    /** FAB. */
    val fab: Dp = 52.dp

    /** Top app bar height and tabs bar height. */
    val topBarHeight: Dp = 52.dp
    val tabsBarHeight: Dp = 40.dp

    /** Toast bottom offset. */
    val toastBottom: Dp = 98.dp
    /** Bottom clearance for page content. */
    val pageBottomClearance: Dp = 90.dp

    /** Top clearance for page content. */
    val pageTopClearance: Dp = 68.dp

    /** Blur radii per component. */
    val blurDock: Dp = 20.dp
    val blurToast: Dp = 14.dp
    val blurScrim: Dp = 6.dp

    /** Modal sheet width cap. */
    val sheetMaxWidth: Dp = 560.dp

    /** Navigation-rail width. */
    val railWidth: Dp = 88.dp

    /** Rail destination height. */
    val railItemHeight: Dp = 52.dp

    /** Max width of page content column (centered). */
    val contentMaxWidth: Dp = 640.dp

    /** Max width of page content column on wide screens (centered). */
    val wideContentMaxWidth: Dp = 920.dp
    /** Max width for modal chrome on wide screens (centered). */
    val chromeMaxWidth: Dp = 560.dp

    /** Upper height cap for wide sheets. */
    val sheetWideMaxHeight: Dp = 760.dp
}
