/*
 * Enumerates twelve face values, from IDLE through WINK, in declared order.
 */
package plan.jiyiho.cn.tally.ui

enum class BlobFace { IDLE, HAPPY, SURPRISED, CONFUSED, THINKING, SLEEPY, SMUG, SHY, LOVE, TEARY, ANGRY, WINK }
