/*
 * Adapts nav.startEntry() into a () -> Unit object that can serve as an onClick value.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav

internal class AnStartEntryAction(
    private val nav: Nav
): () -> Unit {

    override operator fun invoke() {
        nav.startEntry()
    }
}
