package plan.jiyiho.cn.tally.ui

/** Named preset — name + note + params (*预设 — 名称 + 备注 + 参数*) */
data class GlassPreset(val name: String, val note: String, val params: GlassParams)
