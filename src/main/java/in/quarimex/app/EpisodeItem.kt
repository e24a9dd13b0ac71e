package `in`.quarimex.app

/**
 * Represents a single playable episode item.
 */
data class EpisodeItem(
    val id: String,
    val title: String,
    val url: String,
    val episodeNumber: String,
    val seasonNumber: String,
    val quality: String,
    val resolution: String,
    val language: String,
    val fileSize: Long,
    val durationSeconds: Long = 0,
)
