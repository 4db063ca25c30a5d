package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode

import plan.jiyiho.cn.tally.ai.AiMode
import plan.jiyiho.cn.tally.ui.Blob
import plan.jiyiho.cn.tally.ui.BlobState
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Space

// Lazy list item showing the thinking blob next to a chat bubble.
internal class AiEntryScreenThinkingItem(
private val mode: AiMode,
private val scheme: Scheme,
private val visionReading: MutableState<Boolean>,
private val shotSeconds: MutableState<Int>
): Function3<LazyItemScope, Composer, Int, Unit> {
        override fun invoke(
                item: LazyItemScope,
                composer: Composer,
                changed: Int
        ) {
                var dirty = changed
                // When the caller leaves the item's change bits unset, the composer compares item
                // with its last value and marks it changed (4) or unchanged (2), so the skip check
                // below can rely on dirty.
                if ((changed and 14) == 0) {
                        dirty = dirty or if (composer.changed(item)) 4 else 2
                }
                // Skip when nothing relevant changed since the last composition
                if ((dirty and 91 xor 18) == 0 && composer.skipping) {
                        composer.skipToGroupEnd()
                        return
                }
                if (isTraceInProgress()) {
                        traceEventStart(1415890968, dirty, -1, "plan.jiyiho.cn.tally.screens.AiEntryScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AiEntryScreen.kt:2055)")
                }
                val fullWidth = Modifier.fillMaxWidth()
                // animateItem is only reachable through the LazyItemScope receiver, so this row
                // animates its placement when list items move, appear or disappear.
                val itemModifier = with(item) { fullWidth.animateItem() }
                val arrangement = Arrangement.spacedBy(Space.s2)
                val vertical = Alignment.Companion.Bottom
                val density = 48
                sourceInformationMarkerStart(composer, 693286680, "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo")
                val measurePolicy = rowMeasurePolicy(arrangement, vertical, composer, density)
                sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
                val compositeKeyHash = composer.compositeKeyHash
                val localMap = composer.currentCompositionLocalMap
                val materialized = composer.materializeModifier(itemModifier)
                val factory = ComposeUiNode.Constructor
                sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
                if (composer.applier !is Applier<*>) {
                        invalidApplier()
                }
                composer.startReusableNode()
                // A new layout node is built only on first insertion. On recomposition the
                // existing node is reused and only updated by the setters below.
                if (composer.inserting) {
                        composer.createNode(factory)
                } else {
                        composer.useNode()
                }
                val nodeUpdater = Updater<ComposeUiNode>(composer)
                nodeUpdater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
                nodeUpdater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                // The key hash is remembered in the slot table, so it is written to the node only
                // on insertion or when it differs from the stored value, not on every
                // recomposition.
                if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                        composer.updateRememberedValue(compositeKeyHash)
                        composer.apply(compositeKeyHash, setKeyHash)
                }
                nodeUpdater.set(materialized, ComposeUiNode.SetModifier)
                sourceInformationMarkerStart(composer, -407840262, "C101@5126L9:Row.kt#2w3rfo")
                // Blob is emitted before Bubble, so in the Row the avatar sits at the start,
                // bottom-aligned with the bubble.
                Blob(BlobState.THINKING, null, ChatAvatar, 0L, false, composer, 24966, 10)
                Bubble(rememberComposableLambda(-1599006379, true, ThinkingBubbleContent(mode, scheme, visionReading, shotSeconds), composer, 54), composer, 6)
                sourceInformationMarkerEnd(composer)
                // The endNode and the marker ends must mirror the starts above in reverse order. A
                // mismatched count breaks the group structure of the composition.
                composer.endNode()
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                if (isTraceInProgress()) {
                        traceEventEnd()
                }
        }
}
