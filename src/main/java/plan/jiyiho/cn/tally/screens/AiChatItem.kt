/*
 * Models an AI chat transcript as a closed set of immutable record types, one for each kind of
 * message or card. Each record gets a distinct id by default from one shared counter. Because the
 * id is a constructor property, two items with equal contents still compare unequal and keep
 * separate identities.
 */
package plan.jiyiho.cn.tally.screens

import android.net.Uri
import java.util.concurrent.atomic.AtomicLong
import plan.jiyiho.cn.tally.ai.AiEntryDraft
import plan.jiyiho.cn.tally.ai.AiFollowUpField
import plan.jiyiho.cn.tally.ai.AiFollowUpQuestion

/**
 * AI chat items.
 */
sealed interface AiChatItem {
    val id: Long

    data class User(
        val text: String,
        override val id: Long = newId(),
    ) : AiChatItem

    data class Shot(
        val uri: Uri,
        val description: String = "",
        override val id: Long = newId(),
    ) : AiChatItem

    data class Reply(
        val text: String,
        override val id: Long = newId(),
    ) : AiChatItem

    data class Sticker(
        val sticker: MascotSticker,
        override val id: Long = newId(),
    ) : AiChatItem

    data class Draft(
        val draft: AiEntryDraft,
        val confirmed: Boolean = false,
        /** Saved transaction id once the user confirms. */
        val txId: String? = null,
        /** Follow-up fields the user chose to skip. */
        val skipped: Set<AiFollowUpField> = emptySet(),
        override val id: Long = newId(),
    ) : AiChatItem

    data class Ask(
        val draftId: Long,
        val question: AiFollowUpQuestion,
        val answered: Boolean = false,
        override val id: Long = newId(),
    ) : AiChatItem

    data class Note(
        val text: String,
        override val id: Long = newId(),
    ) : AiChatItem

    companion object {
        /**
         * Shared by all item types. It starts at zero and increments before returning, so the
         * first id handed out is 1.
         */
        private val seq = AtomicLong()

        /**
         * The atomic increment keeps ids unique across threads within one process, and they
         * restart when the process does. A data class copy() keeps the existing id unless a new
         * one is passed.
         */
        internal fun newId(): Long = seq.incrementAndGet()
    }
}
