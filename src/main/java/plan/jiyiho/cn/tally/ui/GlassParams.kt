package plan.jiyiho.cn.tally.ui

/** Glass effect parameters for live tuning (实时调参用玻璃效果参数) */
data class GlassParams(
    val blurDp: Float,          // blur radius 模糊半径
    val refractionDp: Float,    // refraction amount 折射量
    val refractionHeightDp: Float,  // lens arc zone 透镜弧过渡带
    val surfaceAlpha: Float,    // tint opacity 透明度
    val chromatic: Boolean,     // chromatic aberration on/off 色散开关
    val depthEffect: Boolean,   // analytic edge normals on/off 解析法线开关
    val brightness: Float,      // colorControls brightness 调色
    val contrast: Float,        // colorControls contrast 调色
    val saturation: Float,      // colorControls saturation 调色
    val exposure: Float,        // exposureAdjustment (0=off) 调色
    val highlightWidthDp: Float,   // rim highlight band width 边缘高光宽度
    val highlightBlurDp: Float,
    val highlightAlpha: Float,     // rim highlight alpha 边缘高光透明度
    val shadowRadiusDp: Float,     // external shadow radius 外阴影半径
    val shadowAlpha: Float,        // external shadow strength 外阴影强度
    val innerShadowRadiusDp: Float,// inner shadow rim width 内阴影宽度
    val innerShadowAlpha: Float,   // inner shadow strength 内阴影强度
)
