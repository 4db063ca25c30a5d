/*
 * Builds the app's root UI. Shell shows either the lock screen or AppShell. AppShell stacks, in
 * drawing order, the page shell or AI entry screen, then Overlays, the toast bar and the product
 * tour, and adds the menu host after them. It owns the one root BackHandler that decides what back
 * closes first. One TransactionFilters instance and the observed Nav object are shared by
 * TopBarRow, Pages, Overlays and the back handler. WideUpdateDialog and UpdatePrompts both read
 * Update.state, and the forced-update test in UpdatePrompts is repeated in AppShell's back
 * handling.
 */
package plan.jiyiho.cn.tally

import android.content.Context
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import kotlinx.coroutines.delay
import plan.jiyiho.cn.tally.ai.AiMode
import plan.jiyiho.cn.tally.analytics.TallyAnalytics
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.MonthlySummaryScheduler
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.data.ApkUpdate
import plan.jiyiho.cn.tally.data.AppLock
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.data.StoreStatus
import plan.jiyiho.cn.tally.data.Sync
import plan.jiyiho.cn.tally.data.Update
import plan.jiyiho.cn.tally.notify.AutoDraft
import plan.jiyiho.cn.tally.notify.AutoEntry
import plan.jiyiho.cn.tally.notify.AutoSampleUploader
import plan.jiyiho.cn.tally.notify.RemoteRules
import plan.jiyiho.cn.tally.screens.AccountSheet
import plan.jiyiho.cn.tally.screens.AchievementsScreen
import plan.jiyiho.cn.tally.screens.AiEntryScreen
import plan.jiyiho.cn.tally.screens.AnalyticsScreen
import plan.jiyiho.cn.tally.screens.AppLockScreen
import plan.jiyiho.cn.tally.screens.AssetsScreen
import plan.jiyiho.cn.tally.screens.AutoBatchSheet
import plan.jiyiho.cn.tally.screens.AutoLogScreen
import plan.jiyiho.cn.tally.screens.BackupSyncOverlays
import plan.jiyiho.cn.tally.screens.BillImportScreen
import plan.jiyiho.cn.tally.screens.DetailSheet
import plan.jiyiho.cn.tally.screens.EntrySheet
import plan.jiyiho.cn.tally.screens.GlassPreview
import plan.jiyiho.cn.tally.screens.HomeScreen
import plan.jiyiho.cn.tally.screens.InAppBrowser
import plan.jiyiho.cn.tally.screens.ModalLayer
import plan.jiyiho.cn.tally.screens.MonthlySummaryLayer
import plan.jiyiho.cn.tally.screens.OpenFilterSheet
import plan.jiyiho.cn.tally.screens.OpenSearchPanel
import plan.jiyiho.cn.tally.screens.ProductTour
import plan.jiyiho.cn.tally.screens.RepaymentReviewSheet
import plan.jiyiho.cn.tally.screens.SavingsScreen
import plan.jiyiho.cn.tally.screens.SettingsOverlays
import plan.jiyiho.cn.tally.screens.SettingsScreen
import plan.jiyiho.cn.tally.screens.ShareCardSheet
import plan.jiyiho.cn.tally.screens.ShareReceiptSheet
import plan.jiyiho.cn.tally.screens.SponsorDialog
import plan.jiyiho.cn.tally.screens.ToggleFavoriteOnly
import plan.jiyiho.cn.tally.screens.TransactionFilterSheet
import plan.jiyiho.cn.tally.screens.TransactionFilters
import plan.jiyiho.cn.tally.screens.TransactionsScreen
import plan.jiyiho.cn.tally.screens.TxnSearchScreen
import plan.jiyiho.cn.tally.screens.askAutoEntryDisclosure
import plan.jiyiho.cn.tally.screens.openSyncConflict
import plan.jiyiho.cn.tally.ui.BrowserDownloadLink
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.CenterDialog
import plan.jiyiho.cn.tally.ui.GlassMode
import plan.jiyiho.cn.tally.ui.LocalGlassBackdrop
import plan.jiyiho.cn.tally.ui.LocalMenuHost
import plan.jiyiho.cn.tally.ui.MenuHostState
import plan.jiyiho.cn.tally.ui.MenuOverlayHost
import plan.jiyiho.cn.tally.ui.PageShell
import plan.jiyiho.cn.tally.ui.Rise
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.ToastBar
import plan.jiyiho.cn.tally.ui.TopBar
import plan.jiyiho.cn.tally.ui.TopBarAction
import plan.jiyiho.cn.tally.ui.UpdateActionButton
import plan.jiyiho.cn.tally.ui.UpdateStatusText
import plan.jiyiho.cn.tally.ui.rememberReducedMotion
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.tapOriginSink
import plan.jiyiho.cn.tally.ui.theme.Ease
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * The selected index is Nav.Tab.ordinal, and taps map back through Nav.Tab.entries. This list must
 * keep the same order and length as Nav.Tab.
 */
private val TABS: List<Pair<String, String>> =
    listOf("首页" to "home", "明细" to "receipt", "统计" to "chart", "资产" to "wallet", "设置" to "gear")

/**
 * 锁定时只画锁屏，解锁后画 [AppShell]。
 */
@Composable
fun Shell(
    nav: Nav,
    @Suppress("UNUSED_PARAMETER") requestAutoEntryPermissions: () -> Unit,
    locked: Boolean,
    lockBusy: Boolean,
    lockHint: String?,
    requestUnlock: () -> Unit,
) {
    val context = LocalContext.current
    // While locked, AppShell is not composed at all, so everything it remembers (filters, toast
    // flag, menu host, held sheet contents) is created fresh after each unlock.
    if (locked) AppLockScreen(
        busy = lockBusy,
        hint = lockHint,
        canAuthenticate = AppLock.canUse(context),
        onUnlock = requestUnlock,
        // With the lock off, requestUnlock unlocks at once.
        onDisable = { AppLock.setEnabled(context.applicationContext, false); requestUnlock() },
    ) else AppShell(nav)
}

/**
 * Root shell scaffold: page shell + top bar + active page + bottom tab nav,
 * overlay layers above, and the Product Tour above that.
 */
@Composable
fun AppShell(nav: Nav) {
    // Only the toast effect at the end of AppShell sets this. ToastBar needs both this flag and
    // nav.toastVisible to be visible.
    var toastShown by remember { mutableStateOf(false) }
    // This is the only TransactionFilters instance. It is remembered here so the top bar, the
    // pages, the overlays and the back handler all read and write the same search, sheet and
    // sub-tab state.
    val txnFilters = remember { TransactionFilters() }
    val context = LocalContext.current
    // These preferences hold only the "tour.done" flag, which the tour effect below and
    // dismissTour both use.
    val uiPrefs = remember(context) { context.getSharedPreferences("tally_ui_state", Context.MODE_PRIVATE) }
    // The MutableState object itself is passed to appPages, while tourVisible delegates to the
    // same state for local reads and writes.
    val tourState = remember { mutableStateOf(false) }
    var tourVisible by tourState

    // Writing "tour.done" makes the first-load effect below return early on every later launch, so
    // a dismissed tour is not shown again automatically.
    val dismissTour = {
        tourVisible = false
        uiPrefs.edit().putBoolean("tour.done", true).apply()
    }

    // Analytics: page-track on tab change, or pause when analytics is off.
    val analyticsOn = TallyAnalytics.enabled
    // Keyed on both values, so it re-runs on every tab switch and whenever analytics is switched
    // on or off.
    LaunchedEffect(analyticsOn, nav.tab) {
        if (analyticsOn) TallyAnalytics.page(context, TallyAnalytics.pageKey(nav.tab))
        else TallyAnalytics.pause(context)
    }

    // First-load Product Tour: shown only on an empty ledger, otherwise marked done.
    LaunchedEffect(Store.status) {
        if (Store.status != StoreStatus.READY) return@LaunchedEffect
        if (uiPrefs.getBoolean("tour.done", false)) return@LaunchedEffect
        // If Store.status changes during this wait, the effect is cancelled and re-run from the
        // READY check.
        delay(500) // let the first frame settle
        // A ledger whose transactions are all soft-deleted counts as empty. all{} is also true for
        // an empty list.
        val ledgerEmpty = Store.accounts.isEmpty() && Store.transactions.all { it.deleted_at != null }
        // Example: no accounts and three transactions, all with deleted_at set, shows the tour.
        // One account, or one live transaction, marks the tour done without showing it, so this
        // check is not repeated at later launches.
        if (ledgerEmpty) tourVisible = true
        else uiPrefs.edit().putBoolean("tour.done", true).apply()
    }

    // Glass: the paper background is captured as the shared backdrop root.
    val paper by rememberUpdatedState(s.paper)
    // The backdrop records the paper colour and then the content drawn into it. paper comes
    // through rememberUpdatedState, so a new s.paper is drawn without recreating the backdrop.
    val glassBackdrop = rememberLayerBackdrop {
        drawRect(paper)
        drawContent()
    }
    // Descendants that read LocalGlassBackdrop get null while GlassMode is off. LocalMenuHost
    // always points at the menuHost that is drawn last below.
    val glassOn = GlassMode.enabled
    val menuHost = remember { MenuHostState() }
    CompositionLocalProvider(
        LocalMenuHost provides menuHost,
        LocalGlassBackdrop provides (if (glassOn) glassBackdrop else null)
    ) {
        Box(Modifier.fillMaxSize().tapOriginSink().background(s.paper)) {
            // RenderEffect needs API 31; older devices get no backdrop.
            val effectsOk = Build.VERSION.SDK_INT >= 31
            // The AI entry screen replaces the whole PageShell rather than drawing over it.
            // Overlays and the toast are still composed above it.
            if (nav.aiEntry) {
                AiEntryScreen(nav, if (glassOn) glassBackdrop else null)
            } else {
                val pageBackdrop = if (glassOn) glassBackdrop else null
                // The reshape backdrop depends only on API level, not on GlassMode. pageBackdrop
                // is null whenever glass is off.
                val reshapeBackdrop = if (effectsOk) glassBackdrop else null
                // Arguments are positional: the tab list, the selected index, a tap handler that
                // maps an index back through Nav.Tab.entries, and then backdrops and callbacks.
                // The boolean is false whenever the shell is covered or the transaction search or
                // filter sheet is open. AiMode is passed as a lambda so it is read when used
                // rather than now.
                PageShell(
                    TABS,
                    nav.tab.ordinal,
                    { nav.go(Nav.Tab.entries[it]) },
                    startEntryAction(nav),
                    updateSheetOpen(nav),
                    pageBackdrop,
                    reshapeBackdrop,
                    !nav.shellCovered && !txnFilters.sheetOpen && !txnFilters.searchOpen,
                    { AiMode.current },
                    { TopBarRow(nav, txnFilters) },
                    appPages(nav, txnFilters, tourState),
                )
            }
            // Later children of the Box draw on top, so overlays sit above the pages and the toast
            // above the overlays.
            Overlays(nav, txnFilters)

            // The bar is visible only while the timing effect below has marked the toast shown,
            // not merely while nav holds one.
            ToastBar(
                nav.toast,
                nav.toastVisible && toastShown,
                { nav.dropToast() },
                Modifier.align(Alignment.BottomCenter),
            )

            // The tour sits above the ToastBar.
            ProductTour(tourVisible, dismissTour)
        }
    }

    // Same condition as `forced` in UpdatePrompts. Keep the threshold of 5 in both places, or back
    // would be swallowed without the forced dialog showing.
    val updateForced = Update.state.phase == Update.Phase.AVAILABLE &&
        (Update.state.forced || Update.state.nagCount >= 5)
    // Back is left to the settings sub-page / settings search in this state.
    val settingsOwnsBack = (nav.settingsPage != null || nav.settingsSearch) &&
        !nav.overlayOpen && !tourVisible && !updateForced
    // Back is left to a held monthly summary while nothing else sits over it.
    val monthlyHold = nav.monthlySummaryHeld && !nav.overlayOpenWithoutMonthly &&
        !tourVisible && !updateForced
    // When settingsOwnsBack or monthlyHold is true, this handler is disabled so an inner
    // BackHandler receives back. Both of those flags are already false while an update is forced,
    // the tour is shown or an overlay is open.
    val backEnabled = !settingsOwnsBack && !monthlyHold &&
        (updateForced || tourVisible || nav.overlayOpen || txnFilters.searchOpen ||
            txnFilters.sheetOpen || nav.tab != Nav.Tab.HOME)
    // When backEnabled is false, for example on the home tab with nothing open, back falls through
    // to inner handlers or the activity's default behaviour.
    BackHandler(backEnabled) {
        // Branches are tried in order and the first true one wins. For example, with the tour
        // visible and an overlay open, back dismisses the tour and leaves the overlay.
        when {
            // Back is consumed and does nothing, so the forced update dialog cannot be left with
            // back.
            updateForced -> Unit
            // dismissTour also persists "tour.done", so closing the tour with back counts the same
            // as closing it from the tour itself.
            tourVisible -> dismissTour()
            // An entry holding an AI draft is closed directly. If a modal is over it, the next
            // branch closes that first.
            nav.entry?.aiDraft != null && nav.modal == null -> nav.closeEntry()
            // Any other open overlay is closed through nav.close(), one back press at a time.
            nav.overlayOpen -> nav.close()
            // Search is closed before the filter sheet. Only after both are closed does back
            // switch tabs.
            txnFilters.searchOpen -> txnFilters.searchOpen = false
            txnFilters.sheetOpen -> txnFilters.sheetOpen = false
            else -> nav.go(Nav.Tab.HOME)
        }
    }

    // Cascading-menu host: drawn last so it sits on top.
    MenuOverlayHost(menuHost)

    // Any navigation change closes an open menu.
    LaunchedEffect(
        nav.tab, nav.aiEntry, nav.overlayOpen,
        nav.settingsPage, nav.settingsSearch, txnFilters.sheetOpen, txnFilters.searchOpen
    ) {
        // This also runs on first composition, when no menu is open yet.
        menuHost.dismiss()
    }

    // Leaving the transactions tab resets its search, sheet and sub-tab.
    LaunchedEffect(nav.tab) {
        // The effect also runs on first composition, when it resets the filters only if the app
        // did not start on the transactions tab.
        if (nav.tab != Nav.Tab.TRANSACTIONS) {
            // Leaving the tab also returns the sub-tab to index 0, which is the one offering the
            // favourites action.
            txnFilters.searchOpen = false; txnFilters.sheetOpen = false; txnFilters.tabIndex = 0
        }
    }

    // Shows the toast for its duration, then drops it.
    LaunchedEffect(nav.toastVisible, nav.toast) {
        // A new toast or visibility change restarts the effect, so the full duration counts again
        // from the change.
        if (nav.toastVisible) {
            // Example: a toast with durationMs 1500 is shown for 1.5 s. With no duration, or no
            // toast, it is shown for 3200 ms. If the effect is cancelled by a new toast,
            // toastShown stays true and the next run sets it again.
            toastShown = true
            delay(nav.toast?.durationMs?.toLong() ?: 3200L)
            toastShown = false
            // The toast is dropped only after the flag is cleared, so the bar hides before nav
            // lets go of the toast.
            nav.dropToast()
        }
    }
}

/**
 * Top-bar action strip for the current tab.
 */
@Composable
internal fun TopBarRow(nav: Nav, filters: TransactionFilters) {
    // The actions list is rebuilt only when these keys change. Any new state that changes which
    // actions appear must be added here. The click lambdas read state when tapped.
    val actions = remember(
        nav.tab, nav.settingsPage, nav.settingsSearch,
        filters.tabIndex, filters.searchOpen, filters.favoriteOnly,
    ) {
        // HOME and every tab not listed here get an empty strip.
        when (nav.tab) {
            Nav.Tab.HOME -> emptyList()
            // While search is open the strip is empty. Otherwise the order is star (only on
            // sub-tab 0), then search, then filter.
            Nav.Tab.TRANSACTIONS -> if (filters.searchOpen) emptyList() else buildList {
                // The star's active look follows filters.favoriteOnly, which is also a remember
                // key, so the list is rebuilt when it toggles.
                if (filters.tabIndex == 0) add(
                    TopBarAction(
                        icon = "star",
                        label = "收藏",
                        active = filters.favoriteOnly,
                        onClick = ToggleFavoriteOnly(filters),
                    )
                )
                add(
                    TopBarAction(
                        icon = "search",
                        label = "搜索账单",
                        onClick = OpenSearchPanel(filters),
                    )
                )
                add(
                    TopBarAction(
                        icon = "filter",
                        label = "筛选",
                        onClick = OpenFilterSheet(filters),
                    )
                )
            }
            // Settings search is offered only on a settings sub-page, and not while search is
            // already open.
            Nav.Tab.SETTINGS -> if (nav.settingsSearch || nav.settingsPage == null) emptyList()
            else listOf(TopBarAction(
                icon = "search",
                label = "搜索设置",
                onClick = { nav.settingsSearch = true },
            ))
            else -> emptyList()
        }
    }
    // The top bar is drawn even when actions is empty.
    TopBar(
        actions = actions,
    )
}

/**
 * Active-page region: the tab bodies with a direction-aware fade-slide; reduced motion
 * drops the slide.
 */
@Composable
internal fun Pages(
    nav: Nav,
    filters: TransactionFilters,
    onShowTour: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With reduced motion the slide offset is 0, but the fades still run.
    val reduced = rememberReducedMotion()
    // This holds the ordinal of the tab shown before the current transition. transitionSpec
    // overwrites it each time a transition is built.
    var previous by remember { mutableStateOf(nav.tab.ordinal) }
    val current = nav.tab.ordinal
    // The direction compares the new ordinal with previous. Example: moving to a lower-ordinal tab
    // gives forward = false and slide = -24, so the new page enters from -24 px and the old page
    // exits toward -24 px. An equal or higher ordinal slides by +24 px. Enter takes 240 ms and
    // exit takes 180 ms.
    AnimatedContent(
        targetState = nav.tab,
        modifier = modifier,
        transitionSpec = {
            val forward = current >= previous
            previous = current
            val slide = if (reduced) 0 else if (forward) 24 else -24
            (fadeIn(animationSpec = tween(240, easing = Ease.outQuart)) +
                slideInHorizontally(animationSpec = tween(240, easing = Ease.outQuart)) { slide }) togetherWith
                (fadeOut(animationSpec = tween(180)) +
                    slideOutHorizontally(animationSpec = tween(180)) { slide })
        },
        label = "page",
    ) { tab ->
        Rise(tab) {
            // The content lambda uses its tab parameter, not nav.tab, so the outgoing page keeps
            // rendering its own tab during the exit animation.
            when (tab) {
                Nav.Tab.HOME -> HomeScreen(nav)
                Nav.Tab.TRANSACTIONS -> TransactionsScreen(nav, filters)
                Nav.Tab.ANALYTICS -> AnalyticsScreen(nav)
                Nav.Tab.ASSETS -> AssetsScreen(nav)
                Nav.Tab.SETTINGS -> SettingsScreen(nav, onShowTour)
            }
        }
    }
}

/**
 * Every overlay, sheet and full-screen layer above the page shell.
 */
@Composable
private fun Overlays(nav: Nav, filters: TransactionFilters) {
    // These effects are keyed on observed state, so they run when Overlays first composes and
    // again whenever their keys change.
    val appCtx = LocalContext.current

    // Launch-time update check, rules refresh, sample flush and sync.
    LaunchedEffect(Store.status) {
        // This runs every time status becomes READY, not only once per process.
        if (Store.status == StoreStatus.READY) {
            // These four calls run one after another on the effect's coroutine, in this order.
            Update.checkIfDue(appCtx)
            RemoteRules.refreshIfStale(appCtx, true)
            AutoSampleUploader.flush(appCtx)
            Sync.autoRefreshOnLaunch()
        }
    }

    // A sync that stops at CONFLICT, by hand or at launch, opens the conflict overlay.
    LaunchedEffect(Sync.view.phase) {
        // openSyncConflict(nav) returns an action that is invoked immediately. Because the effect
        // is keyed on the phase, staying in CONFLICT does not reopen the overlay. Leaving and
        // re-entering CONFLICT does.
        if (Sync.view.phase == Sync.Phase.CONFLICT) openSyncConflict(nav)()
    }

    // Auto-entry disclosure, prompted at most once per composition.
    var disclosurePrompted by remember { mutableStateOf(false) }
    LaunchedEffect(
        Store.status, AutoEntry.enabled,
        AutoEntry.disclosed, nav.modal, nav.overlayOpen,
    ) {
        // The flag is set before prompting, so the prompt happens at most once per remembered
        // lifetime. The language and open-modal early returns leave it unset, so a later key
        // change retries.
        if (disclosurePrompted) return@LaunchedEffect
        if (Store.status != StoreStatus.READY) return@LaunchedEffect
        val autoEntryOn = AutoEntry.enabled
        val hasDisclosed = AutoEntry.disclosed
        // The prompt is shown only when auto-entry is on and has not yet been disclosed. Otherwise
        // nothing happens and the flag stays unset.
        if (autoEntryOn && !hasDisclosed) {
            if (!AutoEntry.languageSupported) return@LaunchedEffect
            // If a modal or overlay is open, the effect waits. nav.modal and nav.overlayOpen are
            // keys, so closing them re-runs this check.
            if (nav.modal == null && !nav.overlayOpen) {
                disclosurePrompted = true
                // The trailing action sets nav.updateSheet, which opens WideUpdateDialog only
                // while an update is available.
                askAutoEntryDisclosure(nav, appCtx) { nav.updateSheet = true }
            }
        }
    }

    // Monthly summaries are (re)scheduled whenever the data slice or financial period changes.
    val monthStartDay = Store.settings.financial_period_settings.month_start_day
    // The tab is a key so summaries are re-checked on every tab switch, using the current time.
    LaunchedEffect(Store.status, nav.tab, monthStartDay) {
        if (Store.status == StoreStatus.READY) {
            // The current wall-clock time is taken at each run, so the same data can give a
            // different result after a month boundary.
            MonthlySummaryScheduler.ensureSummaries(
                Store.transactions,
                Store.categories,
                Store.accounts,
                Store.settings,
                System.currentTimeMillis(),
            )
        }
    }

    // Polls the download state while an APK download is in flight.
    LaunchedEffect(ApkUpdate.state.phase) {
        // When the phase leaves DOWNLOADING, the effect restarts and the loop ends. Any other
        // phase does not loop at all.
        while (ApkUpdate.state.phase == ApkUpdate.Phase.DOWNLOADING) {
            // The state is refreshed every 600 ms. A phase change made by refresh restarts the
            // effect, which ends the loop.
            delay(600)
            ApkUpdate.refresh(appCtx)
        }
    }

    // Full-screen layers are plain Box children. Each one later in this function draws above the
    // ones before it.
    if (nav.autoLog) Box(Modifier.fillMaxSize()) { AutoLogScreen(nav) }
    // This is separate from the reduced flag in Pages, but reads the same setting.
    val searchReduced = rememberReducedMotion()
    // Reduced motion zeroes only the enter animation. The exit keeps its 180 ms fade and slide.
    AnimatedVisibility(
        visible = filters.searchOpen,
        enter = fadeIn(
            tween(
                if (searchReduced) 0 else 240,
                easing = Ease.outQuart,
            )
        ) + slideInVertically(
            animationSpec = tween(
                if (searchReduced) 0 else 240,
                easing = Ease.outExpo,
            )
        ) { it },
        exit = fadeOut(tween(180)) + slideOutVertically(animationSpec = tween(180)) { it },
    ) {
        // The close callback only clears searchOpen. The exit animation then plays before the
        // screen leaves composition.
        TxnSearchScreen(nav, filters, { filters.searchOpen = false })
    }
    // The boolean is true only on sub-tab 0, the same condition under which TopBarRow offers the
    // favourites action.
    TransactionFilterSheet(
        filters,
        { filters.sheetOpen = false },
        filters.tabIndex == 0,
    )
    // Each sheet keeps its last content through the exit animation.
    var entryHeld by remember { mutableStateOf<Nav.Entry?>(null) }
    // Trace: nav.entry goes from E to null. The sheet gets visible = false but still receives E
    // through entryHeld, so it animates out with its content. The next non-null entry replaces E.
    nav.entry?.let { entryHeld = it }
    var detailHeld by remember { mutableStateOf<Transaction?>(null) }
    nav.detail?.let { detailHeld = it }
    EntrySheet(nav, nav.entry != null, entryHeld)
    DetailSheet(nav, nav.detail != null, detailHeld)
    var batchHeld by remember { mutableStateOf<List<AutoDraft>>(emptyList()) }
    nav.autoBatch?.let { batchHeld = it }
    AutoBatchSheet(nav, nav.autoBatch != null, batchHeld)
    // These three sheets take the nav values directly, with no held copy.
    RepaymentReviewSheet(nav, nav.repaymentReview)
    ShareCardSheet(nav, nav.shareCard)
    ShareReceiptSheet(nav, nav.shareReceiptOpen)
    // Closing the sponsor dialog clears nav.sponsor.
    SponsorDialog(nav.sponsor) { nav.sponsor = false }
    var accountHeld by remember { mutableStateOf<Account?>(null) }
    nav.accountForm?.let { accountHeld = it }
    // A new account always gets a blank form, even if an earlier account is still held. While
    // editing closes, the held account keeps the sheet filled.
    val editing = if (nav.accountNew) null else nav.accountForm ?: accountHeld
    // The sheet is open while either an account is being edited or a new one is being created.
    AccountSheet(nav, nav.accountForm != null || nav.accountNew, editing)
    SettingsOverlays(nav)
    BackupSyncOverlays(nav)
    // The browser, glass preview and bill import layers each take the whole screen and stack in
    // this order.
    if (nav.webPage != null) Box(Modifier.fillMaxSize()) {
        InAppBrowser(nav)
    }
    if (nav.glassPreview) Box(Modifier.fillMaxSize()) {
        GlassPreview(nav)
    }
    if (nav.billImport) Box(Modifier.fillMaxSize()) {
        BillImportScreen(nav)
    }
    if (nav.savings) Box(Modifier.fillMaxSize()) { SavingsScreen(nav) }
    if (nav.achievements) Box(Modifier.fillMaxSize()) { AchievementsScreen(nav) }

    // The monthly summary layer is drawn above the full-screen layers. It is also where
    // monthlyHold in AppShell leaves back handling.
    MonthlySummaryLayer(nav)

    // ModalLayer comes after every sheet and layer above, so a modal draws over all of them.
    ModalLayer(nav)

    // The update dialogs come last in Overlays, so they draw over modals. Only the toast, the tour
    // and the menu host are above them.
    WideUpdateDialog(nav)
    UpdatePrompts()
}

/**
 * Update dialog opened from the update sheet flag; closes itself once no update is available.
 */
@Composable
private fun WideUpdateDialog(nav: Nav) {
    // Update.state is read once per composition. The title, notes and buttons all come from this
    // same snapshot.
    val update = Update.state
    val available = update.phase == Update.Phase.AVAILABLE
    // If the update disappears, the flag is cleared too, so the sheet does not reappear when a
    // later update becomes available.
    LaunchedEffect(available) {
        // The key is the available flag, so this runs on first composition too. With no update at
        // that moment, a stale nav.updateSheet is cleared.
        if (!available) nav.updateSheet = false
    }
    // The dialog needs both the sheet flag and an available update. Dismissing it only clears the
    // flag.
    CenterDialog(
        visible = nav.updateSheet && available,
        title = "发现新版本 ${update.version}",
        onDismiss = { nav.updateSheet = false },
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            // With empty notes no text is drawn. Line height is 1.6 times the font size, so a 14
            // sp size would give 22.4 sp.
            if (update.notes.isNotEmpty()) Text(
                update.notes,
                color = s.inkSecondary,
                fontSize = Type.sm,
                lineHeight = (Type.sm.value * 1.6f).sp,
            )
            UpdateStatusText(update)
            Spacer(
                Modifier.height(Space.s1),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(Space.s2),
            ) {
                // No onAction is passed here, so starting the update leaves this dialog open.
                UpdateActionButton(
                    update,
                    Modifier.weight(1f),
                    44.dp,
                )
                Button(
                    "稍后",
                    { nav.updateSheet = false },
                    tone = BtnTone.GHOST,
                )
            }
            // Following the browser link closes the dialog.
            BrowserDownloadLink(
                update,
                Modifier.fillMaxWidth(),
                { nav.updateSheet = false },
            )
        }
    }
}

/**
 * Shows two dialogs driven by Update.state and the nag count: a once-per-version intro while nag
 * is below 4, and a prompt that is skippable at nag 4 and forced at 5 or above, or whenever
 * update.forced is set.
 */
@Composable
private fun UpdatePrompts() {
    val ctx = LocalContext.current
    val update = Update.state
    val nag = update.nagCount
    // This holds the nag count at which the skippable prompt was last dismissed. It starts at 0
    // and lives only as long as this composition.
    var dismissedAt by remember { mutableStateOf(0) }
    var introVisible by remember { mutableStateOf(false) }
    val available = update.phase == Update.Phase.AVAILABLE
    val forced = available && (update.forced || nag >= 5)
    // True only when nag is exactly 4. At 5 and above the prompt is forced instead, so this is the
    // single skippable nag step.
    val skippableNewUser = available && nag in 4..4

    // One-time release-notes introduction per version code.
    LaunchedEffect(
        available, update.code, nag, update.forced,
    ) {
        // The intro is skipped whenever the nag or forced prompt below would apply (nag >= 4 or
        // forced), and when there is no valid version code.
        if (!available || update.code <= 0 || nag >= 4 || update.forced) {
            // Clearing the flag here hides an intro that was already showing once the nag or
            // forced prompt takes over.
            introVisible = false
            return@LaunchedEffect
        }
        // The version is marked seen as soon as the intro is shown, so closing it without updating
        // still counts. If a key changes during the delay, the effect restarts and nothing is
        // marked.
        if (Update.introSeen(ctx) < update.code) {
            // If a key changes during these 600 ms, the effect restarts and neither the dialog nor
            // the seen mark happens.
            delay(600) // let the home screen settle first
            introVisible = true
            Update.markIntroSeen(ctx, update.code)
        }
    }
    val closeIntro = { introVisible = false }
    // Even when introVisible is true, the intro stays hidden while the forced or skippable prompt
    // applies, so the two dialogs never show together.
    CenterDialog(
        introVisible && available && !forced && !skippableNewUser,
        "新版本 ${update.version}",
        null,
        closeIntro,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            if (update.notes.isNotEmpty()) {
                Text(
                    update.notes,
                    color = s.inkSecondary,
                    fontSize = Type.sm,
                    lineHeight = (Type.sm.value * 1.6f).sp,
                )
            }
            UpdateStatusText(update)
            Spacer(
                Modifier.height(Space.s1),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(Space.s2),
            ) {
                // Starting the update closes the intro. The wide dialog above stays open instead.
                UpdateActionButton(
                    update,
                    Modifier.weight(1f),
                    44.dp,
                    onAction = closeIntro,
                )
                Button(
                    "稍后", closeIntro, tone = BtnTone.GHOST,
                )
            }
            BrowserDownloadLink(
                update,
                Modifier.fillMaxWidth(),
                closeIntro,
            )
        }
    }

    // Forced prompt, or a repeated nag until dismissed at the current nag count.
    val prompt = forced || skippableNewUser && dismissedAt < nag
    // For a forced prompt the dismiss action does nothing, so the dialog cannot be closed.
    CenterDialog(
        prompt,
        if (forced) "请先更新到新版本" else "当前版本过旧",
        if (forced)
            "当前版本已过旧，更新后才能继续使用。更新不会影响本机账本数据。"
        else
            "新版本已经提醒过好几次了，建议现在更新。更新不会影响本机账本数据。",
        { if (!forced) dismissedAt = nag },
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            UpdateStatusText(update)
            Row(
                horizontalArrangement = Arrangement.spacedBy(Space.s2),
            ) {
                // No onAction is passed, so starting the update does not hide this prompt.
                UpdateActionButton(
                    update,
                    Modifier.weight(1f),
                )
                // A forced prompt has no "稍后" button, and its browser link below does not record a
                // dismissal.
                if (!forced) {
                    Button(
                        "稍后",
                        { dismissedAt = nag },
                        tone = BtnTone.GHOST,
                    )
                }
            }
            BrowserDownloadLink(
                update,
                Modifier.fillMaxWidth(),
                { if (!forced) dismissedAt = nag },
            )
        }
    }
}
