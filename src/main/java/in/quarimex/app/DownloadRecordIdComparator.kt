package `in`.quarimex.app

/** Orders download records by id, newest (highest id) first. */
internal class DownloadRecordIdComparator : Comparator<DownloadRecord> {
    /**
     * Swapped arguments give descending order; compareTo avoids subtraction overflow.
     */
    override fun compare(a: DownloadRecord, b: DownloadRecord): Int = b.id.compareTo(a.id)
}
