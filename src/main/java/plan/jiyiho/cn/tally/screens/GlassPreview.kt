package plan.jiyiho.cn.tally.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.Card
import plan.jiyiho.cn.tally.ui.Chip
import plan.jiyiho.cn.tally.ui.GlassMode
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.SectionTitle
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.ToggleRow
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * 玻璃工作台：现场调液态玻璃的各项参数，套用预设或恢复默认。改动即时生效，离开时由 GlassMode 保存。
 */
@Composable
fun GlassPreview(nav: Nav) {
    val close = { GlassMode.save(); nav.glassPreview = false }
    BackHandler { close() }
    Column(
        Modifier.fillMaxSize().background(s.paper).statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = Space.s4, vertical = Space.s3),
        verticalArrangement = Arrangement.spacedBy(Space.s3),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("玻璃工作台", Modifier.weight(1f), color = s.ink, fontSize = Type.h1, fontWeight = FontWeight.W600)
            Button("完成", close, tone = BtnTone.GHOST, height = 34.dp)
        }
        Card {
            Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                ToggleRow("液态玻璃", GlassMode.enabled, GlassPreviewEnabledToggle)
                ToggleRow("融合形变", GlassMode.goo, GlassPreviewGooToggle)
                ToggleRow("色散", GlassMode.chromatic, GlassPreviewChromaticToggle)
                ToggleRow("景深", GlassMode.depthEffect, GlassPreviewDepthEffectToggle)
                if (GlassMode.degraded) Muted("这台设备不支持实时模糊，玻璃会用平涂表面代替。")
            }
        }
        Card {
            Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                SectionTitle("预设")
                val active = GlassMode.activePreset()
                GlassMode.presets.forEach { preset ->
                    Chip(preset.name, preset == active, { GlassMode.apply(preset.params) })
                    Muted(preset.note)
                }
                GlassPreviewFixedContent.emptyContent()
            }
        }
        Card {
            Column(verticalArrangement = Arrangement.spacedBy(Space.s1)) {
                SectionTitle("折射与表面")
                GlassSlider("模糊", GlassMode.blurDp, 0f..24f, GlassPreviewBlurLabel, GlassPreviewBlurSetter)
                GlassSlider("折射", GlassMode.refractionDp, 0f..48f, GlassPreviewRefractionLabel, GlassPreviewRefractionSetter)
                GlassSlider("折射高度", GlassMode.refractionHeightDp, 0f..32f, GlassPreviewRefractionHeightLabel, GlassPreviewRefractionHeightSetter)
                GlassSlider("表面不透明", GlassMode.surfaceAlpha, 0f..1f, GlassPreviewPercentLabel, GlassPreviewSurfaceAlphaSetter)
            }
        }
        Card {
            Column(verticalArrangement = Arrangement.spacedBy(Space.s1)) {
                SectionTitle("色彩")
                GlassSlider("亮度", GlassMode.brightness, -0.5f..0.5f, GlassPreviewSignedLabel, BrightnessSetter)
                GlassSlider("对比度", GlassMode.contrast, 0.5f..2f, ContrastLabel, ContrastSetter)
                GlassSlider("饱和度", GlassMode.saturation, 0f..3f, SaturationLabel, SaturationSetter)
                GlassSlider("曝光", GlassMode.exposure, -1f..1f, ExposureLabel, ExposureSetter)
            }
        }
        Card {
            Column(verticalArrangement = Arrangement.spacedBy(Space.s1)) {
                SectionTitle("高光与阴影")
                GlassSlider("高光宽度", GlassMode.highlightWidthDp, 0f..4f, HighlightWidthLabel, HighlightWidthSetter)
                GlassSlider("高光模糊", GlassMode.highlightBlurDp, 0f..4f, HighlightBlurLabel, HighlightBlurSetter)
                GlassSlider("高光强度", GlassMode.highlightAlpha, 0f..1f, HighlightAlphaLabel, HighlightAlphaSetter)
                GlassSlider("阴影半径", GlassMode.shadowRadiusDp, 0f..48f, ShadowRadiusLabel, ShadowRadiusSetter)
                GlassSlider("阴影强度", GlassMode.shadowAlpha, 0f..1f, ShadowAlphaLabel, ShadowAlphaSetter)
                GlassSlider("内阴影半径", GlassMode.innerShadowRadiusDp, 0f..32f, InnerShadowRadiusLabel, InnerShadowRadiusSetter)
                GlassSlider("内阴影强度", GlassMode.innerShadowAlpha, 0f..1f, InnerShadowAlphaLabel, InnerShadowAlphaSetter)
            }
        }
        Button("恢复默认", GlassPreviewResetAction, Modifier.fillMaxWidth(), tone = BtnTone.GHOST)
    }
}

@Composable
private fun GlassSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    format: (Float) -> String,
    onChange: (Float) -> Unit,
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), color = s.inkSecondary, fontSize = Type.sm)
            Text(format(value), color = s.ink, fontSize = Type.sm, fontWeight = FontWeight.W600)
        }
        Slider(value = value, onValueChange = onChange, valueRange = range)
    }
}
