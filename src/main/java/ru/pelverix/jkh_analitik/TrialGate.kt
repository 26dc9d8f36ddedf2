/*
 * Limits unlicensed use to a fixed number of distinct receipt ids, kept through the supplied
 * callbacks. consume is synchronized, so two calls on one instance cannot both take the last slot.
 * With limit 2 and {a} spent, b is granted with 0 left, a again is granted, and c is denied.
 */
package ru.pelverix.jkh_analitik

internal class TrialGate(
    private val licensed: () -> Boolean,
    private val loadUsed: () -> Set<String>,
    private val saveUsed: (Set<String>) -> Unit,
    private val limit: Int = FREE_LIMIT
) {
    @Synchronized
    fun consume(receiptId: String): TrialPermission {
        if (licensed()) return TrialPermission(true, true, limit)
        val used = loadUsed()
            .filter { it.isNotBlank() }
            .take(limit)
            .toMutableSet()
        // Ids sharing their first 180 characters count as one receipt.
        val safeId = receiptId.take(180)
        if (safeId.isBlank()) return TrialPermission(false, false, (limit - used.size).coerceAtLeast(0))
        if (safeId in used) return TrialPermission(true, false, limit - used.size)
        if (used.size >= limit) return TrialPermission(false, false, 0)
        used += safeId
        saveUsed(used)
        return TrialPermission(true, false, limit - used.size)
    }

    companion object {
        const val FREE_LIMIT = 2
    }
}
