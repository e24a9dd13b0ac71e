/*
 * Checks that DownloadRecordIdComparator puts records in descending id order, with Long.MAX_VALUE
 * and Long.MIN_VALUE included so the extreme ids must sort correctly too.
 */
package `in`.quarimex.app

import org.junit.Assert.assertEquals
import org.junit.Test

class DownloadRecordIdComparatorTest {
    private fun record(id: Long) = DownloadRecord(id, "Episode $id", 8, 100L, 100L, null, "video/mp4")

    @Test
    fun ordersNewestFirst() {
        val sorted = listOf(record(2), record(Long.MIN_VALUE), record(Long.MAX_VALUE), record(7))
            .sortedWith(DownloadRecordIdComparator())
        assertEquals(listOf(Long.MAX_VALUE, 7L, 2L, Long.MIN_VALUE), sorted.map { it.id })
    }
}
