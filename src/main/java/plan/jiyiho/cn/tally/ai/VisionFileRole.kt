/*
 * Pairs each vision model file with its file name and display label.
 */
package plan.jiyiho.cn.tally.ai

/** 看图模型的两个文件：主模型与视觉投影器 */
enum class VisionFileRole(val fileName: String, val label: String) {
    MODEL("model.gguf", "主模型"), MMPROJ("mmproj.gguf", "视觉投影")
}
