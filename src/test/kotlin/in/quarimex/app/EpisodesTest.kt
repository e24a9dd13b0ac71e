/*
 * Robolectric tests for the player's episode list. They cover where the JSON list comes from and
 * in what order the sources are tried, and how a bad entry cuts the list short. They also check
 * how the drawer opens, closes and marks the playing row, and how picking a row or reaching the
 * end moves between episodes. Each test starts NativePlayerActivity through PlayerScreen with e1's
 * URL as STREAM_URL and plays the engine's events through the test MediaPlayer. The in-memory
 * hand-over is a static field, so it is set before start and cleared after every test.
 */
package `in`.quarimex.app

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EpisodesTest {

    /**
     * e1 carries every field, e2 only a URL and duration, e3 only id and title, so the Island
     * assertion shows the values the parser fills in for missing fields.
     */
    private val episodes = """[
        {"id": "e1", "title": "The Voyage", "url": "https://cdn.example/ep1.m3u8", "quality": "FHD",
         "language": "English", "fileSize": 1572864, "durationSeconds": 1440},
        {"id": "e2", "title": "The Storm", "url": "https://cdn.example/ep2.m3u8", "durationSeconds": 1500},
        {"id": "e3", "title": "The Island"}
    ]"""

    /**
     * With no CURRENT_EPISODE_INDEX the first episode is the playing one, and its URL matches
     * e1's.
     */
    private fun started(vararg extras: Pair<String, Any>) =
        PlayerScreen("STREAM_URL" to "https://cdn.example/ep1.m3u8", *extras).start()

    private fun PlayerScreen.list() = view<ListView>(R.id.listEpisodes)

    /**
     * Reads titles from the adapter's items rather than from drawn rows, so it works while the
     * drawer is closed.
     */
    private fun PlayerScreen.titles() = list().adapter.run { (0 until count).map { (getItem(it) as EpisodeItem).title } }

    /**
     * Builds a row view fresh from the adapter with a throwaway FrameLayout parent and returns its
     * text1 and text2 views as a pair.
     */
    private fun PlayerScreen.row(position: Int) =
        list().adapter.getView(position, null, FrameLayout(activity)).run {
            findViewById<TextView>(android.R.id.text1) to findViewById<TextView>(android.R.id.text2)
        }

    /**
     * idle runs the posted player events, such as Playing after a new media starts, before the
     * caller checks the screen.
     */
    private fun PlayerScreen.pick(position: Int) = apply {
        list().performItemClick(null, position, position.toLong())
        idle()
    }

    @After
    fun clearHandover() {
        // rawEpisodesJson is static and outlives the activity, so a list left here would be the
        // first source seen by the next test.
        NativePlayerActivity.rawEpisodesJson = null
    }

    @Test
    fun episodeListIsHandedOverInMemory() {
        NativePlayerActivity.rawEpisodesJson = episodes
        started().run {
            assertTrue(visible(R.id.btnEpisodesDrawer))
            assertEquals(listOf("The Voyage", "The Storm", "The Island"), titles())
            val island = list().adapter.getItem(2) as EpisodeItem
            assertEquals(EpisodeItem("e3", "The Island", "", "3", "1", "HD", "1080p", "Japanese", 0L, 0L), island)
            // The current episode's duration is the total until the player knows the length.
            player.timeChanged(30_000L)
            idle()
            assertEquals("00:30 / 24:00", text(R.id.txtPlayerTime))
        }
    }

    @Test
    fun sourcesAreTriedInOrder() {
        fun json(title: String) = """[{"title": "$title"}]"""
        val b64 = Base64.encodeToString(json("b64").toByteArray(), Base64.DEFAULT)
        val all = arrayOf<Pair<String, Any>>(
            "EXTRA_EPISODES_JSON" to json("extra"), "EPISODES_JSON" to json("legacy"), "EXTRA_EPISODES_B64" to b64
        )
        // Each step removes the source that won before it: memory, then EXTRA_EPISODES_JSON, then
        // EPISODES_JSON, then EXTRA_EPISODES_B64.
        NativePlayerActivity.rawEpisodesJson = json("memory")
        assertEquals(listOf("memory"), started(*all).titles())
        NativePlayerActivity.rawEpisodesJson = null
        assertEquals(listOf("extra"), started(*all).titles())
        // copyOfRange(1, 3) keeps the legacy and Base64 extras and drops EXTRA_EPISODES_JSON.
        assertEquals(listOf("legacy"), started(*all.copyOfRange(1, 3)).titles())
        assertEquals(listOf("b64"), started(all[2]).titles())
    }

    @Test
    fun malformedJsonKeepsTheEpisodesBeforeIt() {
        // The bare 7 is not an object, so parsing stops there while the two titles before it are
        // kept.
        started("EXTRA_EPISODES_JSON" to """[{"title": "One"}, {"title": "Two"}, 7]""").run {
            assertEquals(listOf("One", "Two"), titles())
        }
        // Text that is not JSON gives no episodes at all, and the drawer button stays hidden.
        started("EXTRA_EPISODES_JSON" to "not json").run {
            assertFalse(visible(R.id.btnEpisodesDrawer))
        }
    }

    @Test
    fun drawerOpensClosesAndMarksThePlayingEpisode() {
        NativePlayerActivity.rawEpisodesJson = episodes
        started().run {
            click(R.id.btnEpisodesDrawer)
            assertTrue(visible(R.id.episodesDrawer))
            val (title, details) = row(0)
            assertEquals("▶ The Voyage (Playing)", title.text.toString())
            assertEquals(Color.parseColor("#E11D48"), title.currentTextColor)
            // The 1,572,864-byte size shows as a whole 1 MB with the fraction dropped. e1 has both
            // quality and language, and the text ends with a separator after the last part.
            assertEquals("FHD · English · 1 MB · ", details.text.toString())
            assertEquals("The Storm", row(1).first.text.toString())

            click(R.id.btnEpisodesDrawer)
            assertFalse(visible(R.id.episodesDrawer))
            click(R.id.btnEpisodesDrawer)
            click(R.id.btnCloseDrawer)
            assertFalse(visible(R.id.episodesDrawer))
            click(R.id.btnEpisodesDrawer)
            // A tap on the player at a quarter of the width closes the drawer, and idle(300) lets
            // the tap be handled before the check.
            tap(width / 4, height / 2)
            idle(300)
            assertFalse(visible(R.id.episodesDrawer))
            click(R.id.btnEpisodesDrawer)
            // With the drawer open, back only closes it and the activity keeps running.
            activity.onBackPressedDispatcher.onBackPressed()
            assertFalse(visible(R.id.episodesDrawer))
            assertFalse(activity.isFinishing)
        }
    }

    @Test
    fun pickingAnEpisodePlaysItAndTheEndPlaysTheNext() {
        NativePlayerActivity.rawEpisodesJson = episodes
        started().run {
            // One click takes the speed from 1.0x to 1.25x, which shows whether picking a row
            // resets it.
            click(R.id.btnSpeed)
            pick(0)
            assertEquals("the playing row does nothing", "1.25x", text(R.id.btnSpeed))

            pick(1)
            assertEquals(Uri.parse("https://cdn.example/ep2.m3u8"), player.media.location)
            assertTrue(player.isPlaying)
            assertEquals("The Storm", text(R.id.txtPlayerTitle))
            assertEquals("Loading episode…", text(R.id.txtPlayerLoading))
            // Starting another episode resets the speed to 1.0x in both the label and the player.
            assertEquals("1.0x", text(R.id.btnSpeed))
            assertEquals(1.0f, player.rate)
            assertEquals("▶ The Storm (Playing)", row(1).first.text.toString())
            assertEquals("The Voyage", row(0).first.text.toString())
            player.timeChanged(60_000L)
            idle()
            // e2's durationSeconds 1500 gives 25:00.
            assertEquals("01:00 / 25:00", text(R.id.txtPlayerTime))

            // The end of the second episode moves on to the third, which has no URL: the caller
            // is asked to switch to it.
            player.endReached()
            idle()
            val shadow = shadowOf(activity)
            assertTrue(activity.isFinishing)
            assertEquals(Activity.RESULT_OK, shadow.resultCode)
            assertEquals("e3", shadow.resultIntent.getStringExtra("SWITCH_TO_EPISODE_ID"))
            assertEquals(2, shadow.resultIntent.getIntExtra("CURRENT_EPISODE_INDEX", -1))
            // The position returned is 0 for the episode being switched to, not the 60 s reached
            // in e2.
            assertEquals(0L, shadow.resultIntent.getLongExtra("LAST_POSITION_MS", -1L))
        }
    }

    @Test
    fun theLastEpisodeEndsWithoutMore() {
        NativePlayerActivity.rawEpisodesJson = episodes
        // Index 2 makes e3 current even though STREAM_URL is e1's. With no next episode, the end
        // neither finishes the activity nor loads another media.
        started("CURRENT_EPISODE_INDEX" to 2).run {
            player.endReached()
            idle()
            assertFalse(activity.isFinishing)
            assertEquals(Uri.parse("https://cdn.example/ep1.m3u8"), player.media.location)
        }
    }
}
