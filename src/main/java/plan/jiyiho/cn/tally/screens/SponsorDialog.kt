/*
 * Shows a centered sponsorship dialog: a note card above two labelled images placed side by side.
 * SponsorDialog passes visibility and the dismiss callback straight to CenterDialog, which decides
 * when the dialog appears. SponsorQr draws each image and its label, with colors from the current
 * LocalScheme.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.tally.R
import plan.jiyiho.cn.tally.ui.CardNote
import plan.jiyiho.cn.tally.ui.CenterDialog
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.theme.LocalScheme
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

@Composable
fun SponsorDialog(visible: Boolean, onDismiss: () -> Unit) {
    // Capping the width at 520 dp also bounds each image, because image width follows the row
    // width.
    CenterDialog(
        visible = visible,
        title = "赞助我们",
        onDismiss = onDismiss,
        maxWidth = 520.dp,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s5)) {
            CardNote("赞助支出可能被视为个人开支,与公司报销政策相关,请自行确认后再使用公费报销。")
            // Both columns get weight 1f, so the row width minus the s6 gap is split evenly
            // between the two images.
            Row(
                horizontalArrangement = Arrangement.spacedBy(Space.s6),
            ) {
                SponsorQr(
                    res = R.drawable.sponsor_afdian,
                    label = "爱发电",
                    modifier = Modifier.weight(1f),
                )
                SponsorQr(
                    res = R.drawable.sponsor_wechat,
                    label = "微信",
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
private fun SponsorQr(res: Int, label: String, modifier: Modifier = Modifier) {
    // The scheme is read from the composition, so border and label colors follow the active theme.
    val scheme = LocalScheme.current
    // One shape serves both clip and border, so the outline traces the same rounded corners.
    val qrShape = RoundedCornerShape(Radius.md)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(Space.s2),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // fillMaxWidth with aspectRatio(1f) makes a square as wide as the column, and Fit scales
        // the drawable inside without cropping. Modifier order matters: clipping comes before the
        // white background so the fill stays within the corners, and the border is drawn last, on
        // top.
        Image(
            painter = painterResource(res),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(qrShape)
                .background(Color.White)
                .border(1.dp, scheme.border, qrShape),
            contentScale = ContentScale.Fit,
        )
        Text(label, color = scheme.inkSecondary, fontSize = Type.sm)
    }
}
