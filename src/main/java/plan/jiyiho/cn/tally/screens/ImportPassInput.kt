/*
 * Masked passphrase field that reads importPass on each recomposition.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import plan.jiyiho.cn.tally.ui.Input

// -------- 三、导入确认 --------
@Composable
fun ImportPassInput(importPass: MutableState<String>) {
    val pass = importPass.value
    // remember keeps one ImportPassChanged instance across recompositions.
    Input(pass, onValueChange = remember { ImportPassChanged(importPass) },
        placeholder = "导出时设的那个口令", password = true)
}
