package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.Snapshot
import plan.jiyiho.cn.tally.core.normalizedImportedMerchant

/**
 * Replace all data from a snapshot. Imported rows normalise their merchant
 * metadata first, then `Db.replaceAll` stores the snapshot.
 */
internal suspend fun Db.replaceAll(snapshot: Snapshot): Mutation? {
    // Only transactions are normalised; the other snapshot contents are stored unchanged.
    val imported = snapshot.transactions.map { t ->
        normalizedImportedMerchant(t)
    }
    replaceAll(snapshot.copy(transactions = imported))
    return null
}
