/*
 * Opens a fixed web address through an ACTION_VIEW intent, adding FLAG_ACTIVITY_NEW_TASK so a
 * Context that is not an Activity can start it.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope

internal class ScanSheetOpenLatest(
    private val scope: ColumnScope,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // runCatching discards any failure to start the activity, so the call then silently does
        // nothing.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/app/#/a/1/tally-latest"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
