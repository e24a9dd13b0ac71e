package `in`.quarimex.app

/**
 * Represents a downloaded file with its metadata.
 */
data class DownloadRecord(
    val id: Long,
    val title: String,
    val status: Int,
    val bytesDownloaded: Long,
    val totalBytes: Long,
    val localUri: String?,
    val mimeType: String?,
)
