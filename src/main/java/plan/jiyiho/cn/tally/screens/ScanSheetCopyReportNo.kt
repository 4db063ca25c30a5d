/*
 * Copies the scan's reportNo value by handing it, with a fixed label, the context and nav, to
 * copyScanValue.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.data.Scan

internal class ScanSheetCopyReportNo(
    private val context: Context,
    private val nav: Nav,
    private val state: Scan.State
) : () -> Unit {
    override operator fun invoke() = copyScanValue(
        context = context,
        nav = nav,
        label = "报告编号",
        value = state.reportNo
    )
}
