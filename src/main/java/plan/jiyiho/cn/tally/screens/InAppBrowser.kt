/*
 * Shows a policy page inside the app: it reads the requested page from nav, draws a top bar, and
 * hosts a WebView with a spinner or error panel laid over it from Compose state. The WebView
 * client writes loading and failure back from page events. The AndroidView update block calls
 * loadUrl only when the page URL or a retry counter has changed since the last load. Links outside
 * the policy prefix, and both browser buttons, go through openExternally, which starts an
 * ACTION_VIEW intent. LinkRow either sets nav.webPage, which InAppBrowser reads, or starts the
 * system browser directly.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.EmptyState
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.TallyIcon
import plan.jiyiho.cn.tally.ui.pressRow
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type
import plan.jiyiho.cn.tally.ui.theme.LocalScheme

/**
 * Used only as a startsWith prefix, so every page below this path stays in the WebView and any
 * other link is handed off.
 */
private const val POLICY_PREFIX = "https://policy.example/Tally/"

/**
 * In-app web view for the policy pages: a top bar (back · title · open-in-browser), the native
 * WebView, a violet spinner while loading, and an error state with retry. Only URLs under the
 * policy prefix are loaded in here; anything else is handed off to the system browser.
 */
@Composable
fun InAppBrowser(nav: Nav) {
    // With no page set on nav, the composable emits nothing at all.
    val page = nav.webPage ?: return
    val s = LocalScheme.current
    val context = LocalContext.current
    // Null when there is no dispatcher owner, in which case the back chevron does nothing.
    val back = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher

    // Reset load state whenever the page changes.
    var loading by remember(page.url) { mutableStateOf(true) }
    // Null means no error; a non-null string becomes the start of the error panel body.
    var failure by remember(page.url) { mutableStateOf<String?>(null) }
    // Retry counter: bumping it makes update see reloadKey != loadedReload and call loadUrl again,
    // even for the same URL.
    var reloadKey by remember(page.url) { mutableStateOf(0) }
    // Last URL and reload key actually loaded, so updates don't reload the document.
    var loadedUrl by remember(page.url) { mutableStateOf("") }
    // Example: on the first update, loadedUrl "" differs from page.url, so the page loads and
    // loadedReload becomes 0. A retry sets reloadKey to 1, which no longer matches 0, so the page
    // reloads.
    var loadedReload by remember(page.url) { mutableStateOf(-1) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(s.paper)
            // Swallow pointer events that reach the page background.
            .pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent() } },
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = Space.s3, vertical = Space.s2),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            // Goes through the back dispatcher, so the chevron behaves like the system back
            // gesture.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(Radius.tab))
                    .pressRow(onClick = { back?.onBackPressed() }),
            ) {
                TallyIcon("chevron_left", s.ink, size = 22.dp)
            }
            // weight(1f) gives the title whatever width is left, so the back and browser buttons
            // keep their size.
            Text(
                text = page.title,
                modifier = Modifier.weight(1f),
                fontSize = Type.h2,
                fontWeight = FontWeight.W600,
                color = s.ink,
                maxLines = 1,
            )
            // Opens the current page URL outside the app, whether or not it matches the policy
            // prefix.
            Button(
                "浏览器",
                onClick = { openExternally(context, page.url) },
                tone = BtnTone.GHOST,
                height = 32.dp,
            )
        }
        Box(Modifier.fillMaxSize()) {
            // factory builds the WebView once, while update runs on recomposition; that is why
            // loading is guarded by loadedUrl and loadedReload.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    WebView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                        settings.apply {
                            // Static reference document only: no page JS, no storage, no file/
                            // content access.
                            javaScriptEnabled = false
                            domStorageEnabled = false
                            allowFileAccess = false
                            allowContentAccess = false
                            // Uses the normal HTTP cache rules; nothing is forced online or
                            // offline.
                            cacheMode = WebSettings.LOAD_DEFAULT
                        }
                        isVerticalScrollBarEnabled = false
                        webViewClient = object : WebViewClient() {
                            // Clearing failure here is what hides the error panel once a retry
                            // actually starts loading.
                            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                                loading = true
                                failure = null
                            }

                            // Logs both the finished URL and the requested one, so a redirect or
                            // navigation away shows up as a mismatch.
                            override fun onPageFinished(view: WebView, url: String) {
                                Log.i("TallyBrowser", "loaded=$url want=${page.url}")
                                loading = false
                            }

                            override fun onReceivedError(
                                view: WebView,
                                request: WebResourceRequest,
                                error: WebResourceError,
                            ) {
                                // Only a main-frame error shows the error panel. A failed image or
                                // stylesheet only clears the spinner, and an empty description
                                // falls back to the built-in message.
                                if (request.isForMainFrame) {
                                    failure = (error.description?.toString() ?: "")
                                        .ifEmpty { "这份页面没能加载出来" }
                                }
                                // Runs for subresource errors too, so the spinner can stop while
                                // the main page is still loading.
                                loading = false
                            }

                            // Returning false lets the WebView follow the link itself; returning
                            // true cancels it after handing the URL to another app.
                            override fun shouldOverrideUrlLoading(
                                view: WebView,
                                request: WebResourceRequest,
                            ): Boolean {
                                val target = request.url.toString()
                                // Example: a link to POLICY_PREFIX + "terms" stays in the WebView,
                                // while a link to any other host opens externally.
                                return if (isPolicyUrl(target)) {
                                    false
                                } else {
                                    openExternally(ctx, target)
                                    true
                                }
                            }
                        }
                    }
                },
                update = { view ->
                    if (loadedUrl != page.url || reloadKey != loadedReload) {
                        // The loaded state is recorded before calling loadUrl, so a later
                        // recomposition with unchanged page and counter does not reload the
                        // document.
                        loadedUrl = page.url
                        loadedReload = reloadKey
                        view.loadUrl(page.url)
                    }
                },
            )
            // Drawn after the WebView in the same Box, so the spinner floats at the top centre
            // above the page content.
            if (loading) {
                Box(Modifier.fillMaxSize(), Alignment.TopCenter) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(top = Space.s6),
                        color = s.violet,
                    )
                }
            }
            // Drawn last, so this opaque panel hides the WebView and any spinner beneath it.
            failure?.let { detail ->
                // Covers the web view with the page background.
                Column(
                    modifier = Modifier.fillMaxSize().background(s.paper),
                    verticalArrangement = Arrangement.Center,
                ) {
                    EmptyState(
                        icon = "alert",
                        title = "页面没加载出来",
                        body = "$detail。检查网络后再试一次，或者用浏览器打开。",
                        action = {
                            Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                                Button(
                                    "重试",
                                    onClick = { reloadKey += 1 },
                                    tone = BtnTone.PRIMARY,
                                    height = 36.dp,
                                )
                                Button(
                                    "用浏览器打开",
                                    onClick = { openExternally(context, page.url) },
                                    tone = BtnTone.GHOST,
                                    height = 36.dp,
                                )
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * A plain case-sensitive string prefix check with no URL parsing or normalisation.
 */
private fun isPolicyUrl(url: String): Boolean = url.startsWith(POLICY_PREFIX)

/**
 * FLAG_ACTIVITY_NEW_TASK lets this start an activity from a context that is not an Activity, such
 * as the one given to the WebView factory.
 */
private fun openExternally(context: Context, url: String) {
    // Failures to start the browser (e.g. no handler) are ignored.
    runCatching {
        // runCatching swallows the exception, so a missing handler fails silently with no message
        // to the user.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/** 设置里的链接行:给了 nav 就在应用内打开,否则交给系统浏览器。 */
@Composable
internal fun LinkRow(title: String, sub: String, url: String, nav: Nav? = null) {
    val context = LocalContext.current
    SettingsNavRow(null, title, sub, "", {
        // The page opened this way is loaded by InAppBrowser without an isPolicyUrl check; the
        // prefix only governs links clicked inside the WebView.
        if (nav != null) nav.webPage = Nav.WebPage(title, url)
        else runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    })
}
