/*
 * Builds the version settings section: a brand header, a scan row shown only while
 * Scan.state.visible is true, an update row, and the installed version name, with a Rule between
 * each part. Loading of the scan state starts from composition, and the version name is looked up
 * once per Context and then cached.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.data.Scan
import plan.jiyiho.cn.tally.ui.BrandMark
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.Rule
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * The version section: brand header, scan row, update row and the version line.
 */
@Composable
internal fun VersionSectionItem(
    nav: Nav,
    scope: CoroutineScope,
    scheme: Scheme,
) {
    // The scan result is fetched once the section shows; the row appears only when it verifies.
    val context = LocalContext.current
    // Keyed on Unit, the effect runs once when the section enters composition and is not restarted
    // by recomposition; it is cancelled if the section leaves.
    LaunchedEffect(Unit) { Scan.ensureLoaded(context) }
    SettingsSection("版本", false) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 0.dp, top = Space.s1, end = 0.dp, bottom = Space.s2),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.s3),
        ) {
            BrandMark(44.dp)
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "Tally · 点账",
                    color = scheme.ink,
                    fontSize = Type.sm,
                    fontWeight = FontWeight.W600,
                )
                Muted("让每一笔钱有记录，让每一份财务状况有依据。")
            }
        }
        Rule()
        // The scan row and its trailing Rule are added or dropped together, so dividers never
        // stack when the row is hidden.
        if (Scan.state.visible) {
            // Keyed on nav, so the action is rebuilt only when nav changes, not on every
            // recomposition.
            val row = remember(nav) { ScanSheetAction(nav) }
            ScanRow(row)
            Rule()
        }
        UpdateRow(scope)
        Rule()
        // The version text comes from appVersionName, which yields an empty string when the
        // package lookup fails.
        MetaRow("版本", appVersionName(), true)
    }
}

/** 本机安装的版本名;取不到时为空。 */
@Composable
private fun appVersionName(): String {
    val context = LocalContext.current
    // Cached per Context, so the package manager is queried again only when the Context changes.
    return remember(context) {
        // runCatching turns any thrown exception into null, and orEmpty maps that or a null
        // versionName to an empty string.
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull().orEmpty()
    }
}
