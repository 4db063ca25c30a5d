/*
 * The two roles an account type maps to: asset or liability.
 */
package plan.jiyiho.cn.tally.core

enum class AccountRole { ASSET, LIABILITY }
