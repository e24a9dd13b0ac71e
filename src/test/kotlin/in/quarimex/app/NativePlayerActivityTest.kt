/*
 * Robolectric tests for NativePlayerActivity's playback screen. They check how the Intent extras
 * become a LibVLC media with options, and how buttons, touch gestures, the seek bar, engine
 * events, back, picture-in-picture and the lifecycle change the views and the player. Each test
 * builds the screen through PlayerScreen, plays the engine's part through the test MediaPlayer's
 * event methods, then runs the main looper with idle. The waits given to idle are the timings the
 * assertions rely on. Seek results follow the bar's steps of 1/1000 of the length, so expected
 * times are a whole number of steps times length/1000.
 */
package `in`.quarimex.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.database.Cursor
import android.media.AudioManager
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer
import java.io.File
import java.io.FileDescriptor

@RunWith(RobolectricTestRunner::class)
class NativePlayerActivityTest {

    private fun started(vararg extras: Pair<String, Any>) =
        PlayerScreen("STREAM_URL" to "https://cdn.example/ep1.m3u8", *extras).start()

    /** Playing at 10:00 of a 24-minute stream whose length the player knows. */
    private fun playingAtTenMinutes() = started().apply {
        // The length is set before the time so the player's position becomes 600,000 / 1,440,000 ≈
        // 0.4167, which puts the bar at 416 of 1000.
        player.lengthChanged(1_440_000L)
        player.timeChanged(600_000L)
        idle()
    }

    /**
     * Compares the resource an ImageButton's drawable was created from, which tells the play icon
     * from the pause icon.
     */
    private fun PlayerScreen.drawable(id: Int) = shadowOf(view<android.widget.ImageButton>(id).drawable).createdFromResId

    @Test
    fun startsPlaybackFromTheIntent() {
        val screen = PlayerScreen(
            "STREAM_URL" to "https://cdn.example/ep1.m3u8",
            "STREAM_TITLE" to "Episode 1",
            "START_POSITION_MS" to 90_500L,
            "STREAM_DURATION_MS" to 1_440_000L,
        )
        // Only create() runs, so the posted Playing event is not yet delivered and the loading
        // view still shows.
        screen.controller.create()
        val activity = screen.activity
        assertEquals("Episode 1", screen.text(R.id.txtPlayerTitle))
        assertTrue(screen.visible(R.id.playerLoadingContainer))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        // libVLC is a private field of the activity, read by reflection.
        val libVLC: LibVLC = ReflectionHelpers.getField(activity, "libVLC")
        assertTrue(libVLC.options.contains("--network-caching=2000"))
        val media = screen.player.media
        assertEquals(Uri.parse("https://cdn.example/ep1.m3u8"), media.location)
        assertTrue(media.options.any { it.startsWith(":http-user-agent=Mozilla/5.0") })
        // START_POSITION_MS 90,500 is passed to the media in seconds, as 90.5.
        assertTrue(media.options.contains(":start-time=90.5"))
        assertTrue(screen.player.isPlaying)

        // The engine's Playing event ends the loading view.
        screen.controller.start().resume().visible()
        assertFalse(screen.visible(R.id.playerLoadingContainer))
        assertEquals(android.R.drawable.ic_media_pause, screen.run { drawable(R.id.btnPlayerPlayPause) })
    }

    @Test
    fun loadsPathsFilesAndContentAsTheirKind() {
        fun location(url: String) = PlayerScreen("STREAM_URL" to url).start().player.media.location

        assertEquals("/sdcard/Movies/ep1.mkv", location("/sdcard/Movies/ep1.mkv"))
        assertEquals("/sdcard/Movies/ep1.mkv", location("file:///sdcard/Movies/ep1.mkv"))
        // No provider opens it: the Uri is handed on as it is.
        assertEquals(Uri.parse("content://missing/ep1"), location("content://missing/ep1"))
        Robolectric.setupContentProvider(VideoProvider::class.java, "videos")
        assertTrue(location("content://videos/ep1") is FileDescriptor)
    }

    @Test
    fun emptyUrlIsRefused() {
        val screen = PlayerScreen("STREAM_TITLE" to "Episode 1").start()
        // With no STREAM_URL the activity shows the toast and finishes.
        assertEquals("Invalid stream URL", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.activity.isFinishing)
    }

    @Test
    fun playPauseButtonsAndEventsSwapTheIcons() = started().run {
        click(R.id.btnPlayerPlayPause)
        assertFalse(player.isPlaying)
        // The two play/pause buttons share one state: pausing with the bottom button changes the
        // center button's icon too.
        assertEquals(android.R.drawable.ic_media_play, drawable(R.id.btnCenterPlayPause))

        click(R.id.btnCenterPlayPause)
        assertTrue(player.isPlaying)
        assertEquals(android.R.drawable.ic_media_pause, drawable(R.id.btnPlayerPlayPause))

        // The engine pausing by itself.
        player.pause()
        idle()
        assertEquals(android.R.drawable.ic_media_play, drawable(R.id.btnPlayerPlayPause))
    }

    @Test
    fun seekBarDragPreviewsAndReleaseSeeks() = started("STREAM_DURATION_MS" to 1_440_000L).run {
        val bar = view<SeekBar>(R.id.playerSeekBar)
        // The x coordinate is the middle of the track inside the bar's padding, so the drag lands
        // near progress 500.
        val middle = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) / 2f
        val downTime = android.os.SystemClock.uptimeMillis()
        touch(bar, MotionEvent.ACTION_DOWN, middle, bar.height / 2f, downTime)
        // Half of 24:00 is 12:00. The pattern also accepts 11 minutes to allow for where the touch
        // rounds on the bar.
        assertTrue(text(R.id.txtPlayerTime).matches(Regex("1[12]:\\d\\d / 24:00")))
        assertEquals("dragging only previews", 0L, player.time)
        touch(bar, MotionEvent.ACTION_UP, middle, bar.height / 2f, downTime)
        idle()
        // On release the time is progress × 1,440 ms, since the length of 1,440,000 ms has 1000
        // bar steps. For example, 500 gives 720,000 ms.
        assertEquals(bar.progress * 1_440.0, player.time.toDouble(), 1.0)
        assertEquals(bar.progress / 1000f, player.position)
    }

    @Test
    fun seekTargetHoldsUntilPlaybackLandsNearItOrTenSecondsPass() = playingAtTenMinutes().run {
        val bar = view<SeekBar>(R.id.playerSeekBar)
        // Progress 500 sets a target of 720,000 ms; the playback reports at 600,000 ms are 120 s
        // short of it.
        bar.progress = 500
        val listener = shadowOf(bar).onSeekBarChangeListener
        listener.onStartTrackingTouch(bar)
        listener.onStopTrackingTouch(bar)

        // The engine still reports the old time: the bar keeps the target.
        player.timeChanged(600_000L)
        idle()
        assertEquals(500, bar.progress)
        // 14 s short of the target counts as landed; later reports move the bar again.
        player.timeChanged(706_000L)
        idle()
        // 706,000 / 1,440,000 ≈ 0.490 puts the bar at 490.
        assertEquals(490, bar.progress)
        player.timeChanged(600_000L)
        idle()
        assertEquals(416, bar.progress)

        // A target that is never reached is dropped after 10 s.
        bar.progress = 750
        listener.onStartTrackingTouch(bar)
        listener.onStopTrackingTouch(bar)
        player.timeChanged(600_000L)
        // At 9 s the target still holds; after 1 s more it is dropped, and the next report puts
        // the bar back at 416.
        idle(9_000)
        assertEquals(750, bar.progress)
        idle(1_000)
        player.timeChanged(600_000L)
        idle()
        assertEquals(416, bar.progress)
    }

    @Test
    fun doubleTapSeeksTenSecondsByScreenThird() = playingAtTenMinutes().run {
        // A double tap in the middle third does nothing, even after 500 ms, longer than the seek's
        // wait.
        doubleTap(width / 2, height / 2)
        idle(500)
        assertEquals(600_000L, player.time)
        assertFalse(visible(R.id.playerHudSeek))

        doubleTap(width / 6, height / 2)
        assertTrue(visible(R.id.playerHudSeek))
        assertEquals("-00:10", text(R.id.txtPlayerSeekDelta))
        idle(400)
        // The seek goes through the bar, in steps of 1/1000 of the length.
        assertEquals(588_960L, player.time)
    }

    @Test
    fun quickDoubleTapsAddUpToOneSeekAfterTheLast() = playingAtTenMinutes().run {
        // Both double taps land in the right third, so the seek adds up to +20 s.
        doubleTap(width * 5 / 6, height / 2)
        idle(200)
        doubleTap(width * 5 / 6, height / 2)
        idle(300)
        assertEquals("the seek waits 400 ms after the last tap", 600_000L, player.time)
        idle(100)
        // 620,000 / 1,440 ≈ 430.6, truncated to 430, gives 619,200.
        assertEquals(619_200L, player.time)
    }

    @Test
    fun horizontalSwipeSeeksOnRelease() = playingAtTenMinutes().run {
        // A drag across 60% of the width is shown as +01:30 and is only applied 400 ms after
        // release.
        swipe(width * 0.1f, height / 2, width * 0.7f, height / 2)
        assertEquals("+01:30", text(R.id.txtPlayerSeekDelta))
        assertEquals(600_000L, player.time)
        idle(400)
        // 690,000 / 1,440 ≈ 479.2, truncated to 479, gives 689,760.
        assertEquals(689_760L, player.time)
    }

    @Test
    fun verticalSwipesSetBrightnessLeftAndVolumeRight() = started().run {
        val audio = activity.getSystemService(AudioManager::class.java)
        val startVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The rise is 30% of the distance from the start point to the top edge.
        val rise = height * 0.7f * 0.3f

        swipe(width / 4, height * 0.7f, width / 4, height * 0.7f - rise)
        // That rise on the left half leaves the window brightness at 0.8.
        assertEquals(0.8f, activity.window.attributes.screenBrightness, 0.01f)
        assertTrue(visible(R.id.playerHudBrightness))

        swipe(width * 3 / 4, height * 0.7f, width * 3 / 4, height * 0.7f - rise)
        // On the right half the same rise adds 30% of the maximum volume, capped at the maximum.
        assertEquals(minOf(max, startVolume + (0.3f * max).toInt()), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(visible(R.id.playerHudVolume))
        assertFalse(visible(R.id.playerHudBrightness))

        // Once the gesture ends, the volume display hides within 1.2 s.
        idle(1_200)
        assertFalse(visible(R.id.playerHudVolume))
    }

    @Test
    fun aspectButtonCyclesZoomWideStandardFit() = started().run {
        // Zoom sets scale 1.25 with no aspect ratio, and 16:9 and 4:3 keep that scale. FIT goes
        // back to scale 0, LibVLC's fit-to-window.
        val seen = (1..4).map {
            click(R.id.btnAspectRatio)
            Triple(text(R.id.btnAspectRatio), player.aspectRatio, player.scale)
        }
        assertEquals(
            listOf(Triple("ZOOM", null, 1.25f), Triple("16:9", "16:9", 1.25f),
                Triple("4:3", "4:3", 1.25f), Triple("FIT", null, 0f)),
            seen
        )
    }

    @Test
    fun speedButtonCyclesRatesAndWraps() = started().run {
        val seen = (1..4).map { click(R.id.btnSpeed); text(R.id.btnSpeed) to player.rate }
        // The rates start at 1.0 and wrap from 2.0 to 0.5.
        assertEquals(listOf("1.25x" to 1.25f, "1.5x" to 1.5f, "2.0x" to 2.0f, "0.5x" to 0.5f), seen)
    }

    @Test
    fun audioButtonListsTracksAndSelectsOne() = started().run {
        // The -1 "Disable" entry is left out of the dialog, a nameless track is shown as "Track"
        // plus its id, and the current track gets a check mark.
        player.media.setAudioTracks(
            MediaPlayer.TrackDescription(-1, "Disable"),
            MediaPlayer.TrackDescription(1, "Japanese"),
            MediaPlayer.TrackDescription(2, ""),
        )
        player.setAudioTrack(1)
        click(R.id.btnAudioTrack)

        val list: ListView = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        assertEquals(listOf("Japanese ✓", "Track 2"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        // Row 1 of the dialog is the track with id 2.
        list.performItemClick(null, 1, 1L)
        assertEquals(2, player.audioTrack)
    }

    @Test
    fun audioButtonWithoutTracksSaysDefaultAudio() = started().run {
        click(R.id.btnAudioTrack)
        // With no tracks the button only shows a toast and opens no dialog.
        assertEquals("Default Audio Active (Dolby EAC-3/DTS/AAC)", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun lockSwallowsTouchesUntilTheOverlayIsTapped() = playingAtTenMinutes().run {
        // Locking hides the bars and covers the screen with a layer that takes the touches.
        click(R.id.btnLock)
        assertFalse(visible(R.id.playerTopBar))
        assertTrue(visible(R.id.lockedTouchLayer))
        assertTrue(visible(R.id.lockOverlayContainer))

        // The lock overlay hides after 3.5 s, and any touch on the layer shows it again.
        idle(3_500)
        assertFalse(visible(R.id.lockOverlayContainer))
        doubleTap(width / 6, height / 2)
        idle(400)
        assertEquals("touches don't reach the player", 600_000L, player.time)
        assertTrue(visible(R.id.lockOverlayContainer))

        // While locked, back is ignored and the activity keeps running.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)

        val overlay = view<View>(R.id.lockOverlayContainer)
        // Only a tap on the overlay unlocks the screen and shows the bars again.
        tap(overlay.left + overlay.width / 2f, overlay.top + overlay.height / 2f)
        assertFalse(visible(R.id.lockedTouchLayer))
        assertTrue(visible(R.id.playerTopBar))
    }

    @Test
    fun singleTapTogglesControlsWhichHideWhilePlaying() = started().run {
        // The controls show at start, so the first tap hides them; idle(300) lets the tap be
        // handled before the check.
        tap(width / 4, height / 2)
        idle(300)
        assertFalse(visible(R.id.playerTopBar))
        tap(width / 4, height / 2)
        idle(300)
        assertTrue(visible(R.id.playerBottomBar))
        // While playing, the controls hide again after 4 s.
        idle(4_000)
        assertFalse(visible(R.id.playerCenterControls))

        // Paused, the controls stay.
        click(R.id.btnPlayerPlayPause)
        idle(4_000)
        assertTrue(visible(R.id.playerCenterControls))
    }

    @Test
    fun playerEventsShowOnScreen() = started().run {
        // Buffering below 100% shows its percentage; 100% ends the loading view.
        player.buffering(40f)
        idle()
        assertTrue(visible(R.id.playerLoadingContainer))
        assertEquals("Buffering 40%…", text(R.id.txtPlayerLoading))
        player.buffering(100f)
        idle()
        assertFalse(visible(R.id.playerLoadingContainer))

        player.timeChanged(30_000L)
        idle()
        // An unknown length shows as --:--.
        assertEquals("00:30 / --:--", text(R.id.txtPlayerTime))
        player.lengthChanged(5_400_000L)
        idle()
        // Minutes don't wrap into hours.
        assertEquals("00:30 / 90:00", text(R.id.txtPlayerTime))
        // 30,000 / 5,400,000 ≈ 0.0056 puts the bar at 5 of 1000.
        assertEquals(5, view<SeekBar>(R.id.playerSeekBar).progress)

        player.encounteredError()
        idle()
        assertEquals("Playback error", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backButtonAndBackPressReturnThePosition() {
        // Both ways out are run against a fresh screen and must give the same result.
        for (exit in listOf<(PlayerScreen) -> Unit>(
            { it.click(R.id.btnPlayerBack) },
            { it.activity.onBackPressedDispatcher.onBackPressed() },
        )) {
            // Index 3 is only echoed back: there is no episode list here.
            val screen = started("CURRENT_EPISODE_INDEX" to 3).apply { player.timeChanged(42_000L); idle() }
            val player = screen.player
            exit(screen)
            val shadow = shadowOf(screen.activity)
            assertTrue(screen.activity.isFinishing)
            assertEquals(Activity.RESULT_OK, shadow.resultCode)
            assertEquals(42_000L, shadow.resultIntent.getLongExtra("LAST_POSITION_MS", -1L))
            assertEquals(3, shadow.resultIntent.getIntExtra("CURRENT_EPISODE_INDEX", -1))
            assertTrue(shadow.resultIntent.getBooleanExtra("EXIT_TO_BROWSE", false))
            assertTrue(player.isReleased)
        }
    }

    @Test
    fun leavingWhilePlayingEntersPictureInPicture() = started().run {
        // The user leaving while the video plays enters picture-in-picture.
        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
        // The system tells the screen; in PiP nothing but the video shows and playback goes on.
        activity.onPictureInPictureModeChanged(true, Configuration())
        assertFalse(visible(R.id.playerTopBar))
        assertFalse(visible(R.id.playerLoadingContainer))
        // In picture-in-picture, onPause does not pause playback.
        controller.pause()
        assertTrue(player.isPlaying)

        activity.onPictureInPictureModeChanged(false, Configuration())
        assertTrue(visible(R.id.playerBottomBar))
    }

    @Test
    fun pausingOutsidePictureInPicturePausesAndDestroyingReleases() = started().run {
        val player = player
        controller.pause()
        assertFalse(player.isPlaying)
        // Outside picture-in-picture onPause pauses; destroying releases the player.
        controller.stop().destroy()
        assertTrue(player.isReleased)
    }

    /** Opens content:// Uris as a file descriptor, as a file-sharing app does. */
    class VideoProvider : ContentProvider() {
        /**
         * Each open hands back a new, empty temp file read-only. The player only needs a
         * descriptor from it.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File.createTempFile("video", ".mkv"), ParcelFileDescriptor.MODE_READ_ONLY)

        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }
}
