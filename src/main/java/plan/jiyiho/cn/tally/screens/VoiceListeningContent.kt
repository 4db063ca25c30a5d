package plan.jiyiho.cn.tally.screens

import android.speech.SpeechRecognizer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import plan.jiyiho.cn.tally.ai.OfflineSpeech
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.pressable
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

// Bubble content shown while voice input is being prepared or listened to.
internal class VoiceListeningContent(
private val scheme: Scheme,
private val voicePreparing: MutableState<Boolean>,
private val listening: MutableState<Boolean>,
private val offlineSession: MutableState<OfflineSpeech.Session?>,
private val offlineStopRequested: MutableState<Boolean>,
private val speechRecognizer: MutableState<SpeechRecognizer>,
private val heard: MutableState<String>
): Function2<Composer, Int, Unit> {
        override fun invoke(
                composer: Composer,
                changed: Int
        ) {
                // This lambda takes no parameters besides the composer, so only the caller's
                // forced or unchanged bits matter. It skips when the caller reports no change.
                if ((changed and 11 xor 2) == 0 && composer.skipping) {
                        composer.skipToGroupEnd()
                        return
                }
                if (isTraceInProgress()) {
                        traceEventStart(-964707370, changed, -1, "plan.jiyiho.cn.tally.screens.AiEntryScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AiEntryScreen.kt:2094)")
                }
                val arrangement = Arrangement.spacedBy(4.dp)
                val alignment = Alignment.Start
                val density = 6
                sourceInformationMarkerStart(composer, -483455358, "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo")
                val measurePolicy = columnMeasurePolicy(arrangement, alignment, composer, density)
                sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
                val compositeKeyHash = composer.compositeKeyHash
                val localMap = composer.currentCompositionLocalMap
                val materialized = composer.materializeModifier(Modifier)
                val factory = ComposeUiNode.Constructor
                sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
                if (composer.applier !is Applier<*>) {
                        invalidApplier()
                }
                composer.startReusableNode()
                if (composer.inserting) {
                        composer.createNode(factory)
                } else {
                        composer.useNode()
                }
                val columnUpdater = Updater<ComposeUiNode>(composer)
                columnUpdater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
                columnUpdater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                        composer.updateRememberedValue(compositeKeyHash)
                        composer.apply(compositeKeyHash, setKeyHash)
                }
                columnUpdater.set(materialized, ComposeUiNode.SetModifier)
                sourceInformationMarkerStart(composer, -384784025, "C88@4444L9:Column.kt#2w3rfo")
                // The inner Row holds the dots, status and stop control on one line. The
                // transcript goes below it in the outer Column.
                val alignment2 = Alignment.CenterVertically
                val arrangement2 = Arrangement.spacedBy(Space.s2)
                val density2 = 48
                sourceInformationMarkerStart(composer, 693286680, "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo")
                val measurePolicy2 = rowMeasurePolicy(arrangement2, alignment2, composer, density2)
                sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
                val compositeKeyHash2 = composer.compositeKeyHash
                val localMap2 = composer.currentCompositionLocalMap
                val materialized2 = composer.materializeModifier(Modifier)
                val factory2 = ComposeUiNode.Constructor
                sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
                if (composer.applier !is Applier<*>) {
                        invalidApplier()
                }
                composer.startReusableNode()
                if (composer.inserting) {
                        composer.createNode(factory2)
                } else {
                        composer.useNode()
                }
                val rowUpdater = Updater<ComposeUiNode>(composer)
                rowUpdater.set(measurePolicy2, ComposeUiNode.SetMeasurePolicy)
                rowUpdater.set(localMap2, ComposeUiNode.SetResolvedCompositionLocals)
                val setKeyHash2 = ComposeUiNode.SetCompositeKeyHash
                if (composer.inserting || composer.rememberedValue() != compositeKeyHash2) {
                        composer.updateRememberedValue(compositeKeyHash2)
                        composer.apply(compositeKeyHash2, setKeyHash2)
                }
                rowUpdater.set(materialized2, ComposeUiNode.SetModifier)
                sourceInformationMarkerStart(composer, -407840262, "C101@5126L9:Row.kt#2w3rfo")
                TypingDots(scheme.violet, composer, 0)
                // Reading voicePreparing.value during composition makes this label recompose when
                // it flips, switching from the preparing text to the listening text.
                Text(if (voicePreparing.value) "正在准备语音…" else "正在听…", null, scheme.inkSecondary, Type.sm, null, null, null,
                        0L, null, null, 0L, 0, false, 1, 0, null, null, composer, 0, 3072, 122866)
                val violetDeep = scheme.violetDeep
                val xs = Type.xs
                // Stop handler is created once and kept across recompositions
                composer.startReplaceGroup(1018497959)
                // Composer.Empty means nothing is remembered yet, so the handler is built only on
                // first composition. It keeps the state holders passed at that time. Value changes
                // inside those holders still reach it, but holders passed to a later instance of
                // this class do not.
                var stopClick = composer.rememberedValue()
                if (stopClick == Composer.Empty) {
                        stopClick = StopListeningClick(listening, voicePreparing, offlineSession, offlineStopRequested, speechRecognizer)
                        composer.updateRememberedValue(stopClick)
                }
                @Suppress("UNCHECKED_CAST")
                val onStop = stopClick as Function0<Unit>
                composer.endReplaceGroup()
                // The stop label becomes tappable through pressable, which receives the remembered
                // handler. The same instance is passed on every recomposition, so the modifier
                // sees no change.
                Text("停", pressable(Modifier, onStop, false, composer, 54, 2), violetDeep, xs, null, null, null,
                        0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131056)
                // These ends close the inner Row and its node. The outer Column stays open until
                // after the transcript.
                sourceInformationMarkerEnd(composer)
                composer.endNode()
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                // The replace group wraps the conditional Text, so the slot layout stays
                // consistent whether the transcript is shown or hidden.
                composer.startReplaceGroup(-1639496581)
                // An empty or whitespace-only transcript shows nothing. Otherwise up to two lines
                // are shown, and the rest is cut with an ellipsis.
                if (heard.value.isNotBlank()) {
                        Text(heard.value, null, scheme.ink, Type.sm, null, null, null, 0L, null, null,
                                (Type.sm.value * 1.5f).sp, TextOverflow.Ellipsis, false, 2, 0, null, null, composer, 0, 3120, 119794)
                }
                composer.endReplaceGroup()
                // These ends close the outer Column. Their order must mirror the starts at the
                // top.
                sourceInformationMarkerEnd(composer)
                composer.endNode()
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                if (isTraceInProgress()) {
                        traceEventEnd()
                }
        }
}
