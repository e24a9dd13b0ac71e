/*
 * Plays a video stream full-screen in landscape through LibVLC and draws its own overlay on top:
 * bars, a 0..1000 seek bar, brightness, volume and seek HUDs, a touch lock and an episode drawer.
 * onCreate reads the stream URL, title, start time, duration and an optional episode list from the
 * intent (or from rawEpisodesJson), then binds views, wires listeners and starts playback. Player
 * events are moved onto the UI thread to update progress, icons and buffering text. Taps, swipes
 * and the seek bar all seek through pendingSeekTarget and expectedSeekTargetMs, so the shown
 * position stays on the target while VLC catches up. Exiting sets RESULT_OK with the position and
 * episode index, and releasePlayer frees VLC.
 */
package `in`.quarimex.app

import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Rect
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.util.Rational
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import java.util.Locale

import org.json.JSONArray
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * All state lives in fields shared by the listeners below; every Handler is bound to the main
 * looper, so delayed callbacks run on the UI thread alongside the view code.
 */
class NativePlayerActivity : AppCompatActivity() {

    /**
     * View references are bound in initViews; lateinit access before onCreate reaches that call
     * would throw.
     */
    private lateinit var playerRootLayout: RelativeLayout
    private lateinit var vlcVideoLayout: VLCVideoLayout
    private lateinit var playerTopBar: RelativeLayout
    private lateinit var playerBottomBar: RelativeLayout
    private lateinit var playerCenterControls: LinearLayout

    private lateinit var btnPlayerBack: ImageButton
    private lateinit var txtPlayerTitle: TextView
    private lateinit var txtPlayerSubtitle: TextView
    private lateinit var btnEpisodesDrawer: Button
    private lateinit var btnAspectRatio: Button
    private lateinit var btnSpeed: Button
    private lateinit var btnAudioTrack: Button
    private lateinit var btnPlayerPlayPause: ImageButton
    private lateinit var btnCenterPlayPause: ImageButton
    private lateinit var txtPlayerTime: TextView
    private lateinit var playerSeekBar: SeekBar

    private lateinit var playerLoadingContainer: LinearLayout
    private lateinit var txtPlayerLoading: TextView
    private lateinit var playerHudBrightness: LinearLayout
    private lateinit var progressPlayerBrightness: ProgressBar
    private lateinit var txtPlayerBrightnessValue: TextView
    private lateinit var txtPlayerBrightnessIcon: TextView
    private lateinit var playerHudVolume: LinearLayout
    private lateinit var progressPlayerVolume: ProgressBar
    private lateinit var txtPlayerVolumeValue: TextView
    private lateinit var txtPlayerVolumeIcon: TextView
    private lateinit var playerHudSeek: LinearLayout
    private lateinit var txtPlayerSeekIcon: TextView
    private lateinit var txtPlayerSeekDelta: TextView

    private lateinit var episodesDrawer: RelativeLayout
    private lateinit var btnCloseDrawer: ImageButton
    private lateinit var listEpisodes: ListView

    private lateinit var btnLock: Button
    private lateinit var lockedTouchLayer: View
    private lateinit var lockOverlayContainer: LinearLayout
    private lateinit var imgLockStatusIcon: ImageView
    private lateinit var txtLockStatus: TextView

    /**
     * Created in setupVLC and set back to null in releasePlayer, so every use goes through a safe
     * call and does nothing after teardown.
     */
    private var libVLC: LibVLC? = null
    private var mediaPlayer: MediaPlayer? = null
    // The descriptor a content:// stream is read through, kept open while it plays.
    private var mediaFd: ParcelFileDescriptor? = null
    
    private lateinit var audioManager: AudioManager
    /**
     * Placeholder until onCreate reads the real STREAM_MUSIC maximum, coerced to at least 1
     * because the volume percentage divides by it.
     */
    private var maxVolume = 15
    
    private var streamUrl: String = ""
    private var streamTitle: String = "Anime Stream"
    private var startPositionMs: Long = 0L
    /**
     * Fallback length in ms from the intent or the episode JSON, replaced by VLC's LengthChanged
     * value; 0 means unknown everywhere in this class.
     */
    private var streamDurationMs: Long = 0L
    /**
     * Readable outside the class but only changed here, by onCreate and playEpisodeAtIndex.
     */
    internal var currentEpisodeIndex: Int = 0
        private set
    /**
     * Set once by finishWithResult or by the episode hand-off, so the result is set and the player
     * released only once, and so onStop and onUserLeaveHint skip pausing and PiP while exiting.
     */
    private var isFinishingPlayer = false

    private val episodesList = mutableListOf<EpisodeItem>()

    /**
     * Parallel arrays indexed by currentSpeedIndex; the default index 2 is 1.0x, and the speed
     * button cycles with wrap-around, so 2.0x is followed by 0.5x.
     */
    private val speeds = floatArrayOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)
    private val speedLabels = arrayOf("0.5x", "0.75x", "1.0x", "1.25x", "1.5x", "2.0x")
    private var currentSpeedIndex = 2

    private var isControlsVisible = true
    /**
     * Separate handlers let each timer be cancelled with removeCallbacksAndMessages(null) without
     * clearing the others.
     */
    private val hideControlsHandler = Handler(Looper.getMainLooper())
    private val hideLockOverlayHandler = Handler(Looper.getMainLooper())
    private val hideHudHandler = Handler(Looper.getMainLooper())
    private var isScreenLocked = false
    /**
     * True while a finger drags the seek bar; updateProgressUI stays silent then so VLC ticks do
     * not move the thumb under the finger.
     */
    private var isUserTrackingSeek = false

    // Accumulated target for consecutive seeks
    private var pendingSeekTarget: Long = -1L
    /**
     * Runs the debounced VLC seek 400 ms after the last seekBy call; a pendingSeekTarget of -1
     * means nothing is queued.
     */
    private val seekDebounceHandler = Handler(Looper.getMainLooper())

    // Optimistic live progress after a seek
    private var expectedSeekTargetMs = -1L
    /**
     * Clears expectedSeekTargetMs 10 seconds after a seek if playback never reports a time near
     * the target; -1 in that field means no seek is awaiting confirmation.
     */
    private val seekConfirmHandler = Handler(Looper.getMainLooper())

    /**
     * Aspect mode 0 to 3 (FIT, ZOOM, 16:9, 4:3); toggleAspectRatio increments before applying, so
     * the first press selects ZOOM.
     */
    private var resizeModeIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Window features have to be requested before setContentView below, so this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        hideSystemUI()

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)

        setContentView(R.layout.activity_native_player)

        streamUrl = intent.getStringExtra("STREAM_URL") ?: ""
        streamTitle = intent.getStringExtra("STREAM_TITLE") ?: "Anime Stream"
        startPositionMs = intent.getLongExtra("START_POSITION_MS", 0L)
        // Non-positive durations collapse to 0, the shared unknown value; parseEpisodesJson may
        // then overwrite it from the current episode's durationSeconds.
        streamDurationMs = intent.getLongExtra("STREAM_DURATION_MS", 0L).takeIf { it > 0L } ?: 0L
        currentEpisodeIndex = intent.getIntExtra("CURRENT_EPISODE_INDEX", 0)

        // Has to run before setupControls, which shows the episodes button and builds the drawer
        // only when episodesList is not empty.
        parseEpisodesJson()

        // Views are bound before any listener touches them, and setupVLC comes last because it may
        // finish the activity on an empty URL and otherwise starts loading at once.
        initViews()
        setupControls()
        setupGestures()
        setupBackPressHandler()
        setupVLC()

        // Starts the 4-second auto-hide, which only hides if playback is running when it fires.
        scheduleHideControls()
    }

    /**
     * Sources are tried in order: rawEpisodesJson, EXTRA_EPISODES_JSON, EPISODES_JSON, then Base64
     * EXTRA_EPISODES_B64. The first non-null string wins, and later sources are not consulted even
     * if that string fails to parse.
     */
    private fun parseEpisodesJson() {
        // Try the static field first
        var json = rawEpisodesJson
        if (json == null) {
            // Fall back to primary intent extra key
            json = intent.getStringExtra("EXTRA_EPISODES_JSON")
            // Fall back to legacy key
            if (json == null) {
                json = intent.getStringExtra("EPISODES_JSON")
            }
        }
        // Try base64
        if (json == null) {
            val b64 = intent.getStringExtra("EXTRA_EPISODES_B64")
            if (!b64.isNullOrEmpty()) {
                try {
                    // A malformed Base64 value throws here and is swallowed, leaving json null and
                    // the episode list empty.
                    val bytes = Base64.decode(b64, Base64.DEFAULT)
                    json = String(bytes, Charsets.UTF_8)
                } catch (_: Exception) {}
            }
        }

        if (json != null) {
            try {
                // Entries are appended one at a time, so a bad element ends the loop but keeps the
                // episodes parsed before it.
                val array = JSONArray(json)
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    // Missing keys fall back to defaults; title and episode number use the 1-based
                    // array position, so element 0 without fields becomes "Episode 1" numbered
                    // "1".
                    episodesList.add(
                        EpisodeItem(
                            id = obj.optString("id", ""),
                            title = obj.optString("title", "Episode ${i + 1}"),
                            url = obj.optString("url", ""),
                            episodeNumber = obj.optString("episodeNumber", "${i + 1}"),
                            seasonNumber = obj.optString("seasonNumber", "1"),
                            quality = obj.optString("quality", "HD"),
                            resolution = obj.optString("resolution", "1080p"),
                            language = obj.optString("language", "Japanese"),
                            fileSize = obj.optLong("fileSize", 0L),
                            durationSeconds = obj.optLong("durationSeconds", 0L)
                        )
                    )
                    // The current episode's positive durationSeconds replaces the intent duration
                    // in ms, e.g. 1,440 s becomes 1,440,000 ms.
                    if (i == currentEpisodeIndex) {
                        val dur = obj.optLong("durationSeconds", 0L)
                        if (dur > 0L) streamDurationMs = dur * 1000L
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun initViews() {
        playerRootLayout = findViewById(R.id.playerRootLayout)
        vlcVideoLayout = findViewById(R.id.vlcVideoLayout)
        playerTopBar = findViewById(R.id.playerTopBar)
        playerBottomBar = findViewById(R.id.playerBottomBar)
        playerCenterControls = findViewById(R.id.playerCenterControls)

        btnPlayerBack = findViewById(R.id.btnPlayerBack)
        txtPlayerTitle = findViewById(R.id.txtPlayerTitle)
        txtPlayerSubtitle = findViewById(R.id.txtPlayerSubtitle)
        btnEpisodesDrawer = findViewById(R.id.btnEpisodesDrawer)
        btnAspectRatio = findViewById(R.id.btnAspectRatio)
        btnSpeed = findViewById(R.id.btnSpeed)
        btnAudioTrack = findViewById(R.id.btnAudioTrack)
        btnPlayerPlayPause = findViewById(R.id.btnPlayerPlayPause)
        btnCenterPlayPause = findViewById(R.id.btnCenterPlayPause)
        txtPlayerTime = findViewById(R.id.txtPlayerTime)
        playerSeekBar = findViewById(R.id.playerSeekBar)

        // Title comes from the intent; playEpisodeAtIndex updates it when switching episodes.
        txtPlayerTitle.text = streamTitle
        txtPlayerSubtitle.text = "VLC Engine (Dolby EAC-3 & 10-bit H.265 Accelerated)"

        playerLoadingContainer = findViewById(R.id.playerLoadingContainer)
        txtPlayerLoading = findViewById(R.id.txtPlayerLoading)
        // The loading panel stays visible until VLC reports Playing, full buffering, an error or
        // the end.
        playerLoadingContainer.visibility = View.VISIBLE

        playerHudBrightness = findViewById(R.id.playerHudBrightness)
        progressPlayerBrightness = findViewById(R.id.progressPlayerBrightness)
        txtPlayerBrightnessValue = findViewById(R.id.txtPlayerBrightnessValue)
        txtPlayerBrightnessIcon = findViewById(R.id.txtPlayerBrightnessIcon)

        playerHudVolume = findViewById(R.id.playerHudVolume)
        progressPlayerVolume = findViewById(R.id.progressPlayerVolume)
        txtPlayerVolumeValue = findViewById(R.id.txtPlayerVolumeValue)
        txtPlayerVolumeIcon = findViewById(R.id.txtPlayerVolumeIcon)

        playerHudSeek = findViewById(R.id.playerHudSeek)
        txtPlayerSeekIcon = findViewById(R.id.txtPlayerSeekIcon)
        txtPlayerSeekDelta = findViewById(R.id.txtPlayerSeekDelta)

        episodesDrawer = findViewById(R.id.episodesDrawer)
        btnCloseDrawer = findViewById(R.id.btnCloseDrawer)
        listEpisodes = findViewById(R.id.listEpisodes)

        btnLock = findViewById(R.id.btnLock)
        lockedTouchLayer = findViewById(R.id.lockedTouchLayer)
        lockOverlayContainer = findViewById(R.id.lockOverlayContainer)
        imgLockStatusIcon = findViewById(R.id.imgLockStatusIcon)
        txtLockStatus = findViewById(R.id.txtLockStatus)
    }

    private fun setupControls() {
        btnPlayerBack.setOnClickListener { finishWithResult() }
        btnPlayerPlayPause.setOnClickListener { togglePlayPause() }
        btnCenterPlayPause.setOnClickListener { togglePlayPause() }

        // Locking and unlocking use different views: the button only locks, and any of the three
        // overlay pieces unlocks.
        btnLock.setOnClickListener { lockScreen() }
        lockOverlayContainer.setOnClickListener { unlockScreen() }
        imgLockStatusIcon.setOnClickListener { unlockScreen() }
        txtLockStatus.setOnClickListener { unlockScreen() }
        
        // This layer is shown only while locked and consumes every touch, so nothing beneath it
        // reacts.
        lockedTouchLayer.setOnTouchListener { _, event ->
            if (!isScreenLocked) return@setOnTouchListener false
            
            // Screen-space comparison: getGlobalVisibleRect and rawX/rawY both use screen
            // coordinates, so the hit test works regardless of layout offsets.
            val overlayRect = Rect()
            lockOverlayContainer.getGlobalVisibleRect(overlayRect)
            
            if (lockOverlayContainer.visibility == View.VISIBLE && 
                overlayRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                // Unlocks on finger lift, while the press and move events inside the overlay are
                // still consumed.
                if (event.action == MotionEvent.ACTION_UP) {
                    unlockScreen()
                }
                return@setOnTouchListener true
            }
            
            // A press outside the overlay only re-shows it, restarting its 3.5-second hide timer.
            if (event.action == MotionEvent.ACTION_DOWN) {
                showLockOverlay()
            }
            return@setOnTouchListener true
        }

        // The drawer button is wired only when at least one episode was parsed.
        if (episodesList.isNotEmpty()) {
            btnEpisodesDrawer.visibility = View.VISIBLE
            btnEpisodesDrawer.setOnClickListener { toggleEpisodesDrawer() }
            btnCloseDrawer.setOnClickListener { episodesDrawer.visibility = View.GONE }
            setupEpisodesList()
        } else {
            btnEpisodesDrawer.visibility = View.GONE
        }

        btnAspectRatio.setOnClickListener { toggleAspectRatio() }

        btnSpeed.setOnClickListener {
            // Modulo wraps the index; with six speeds, index 5 goes back to 0.
            currentSpeedIndex = (currentSpeedIndex + 1) % speeds.size
            val nextSpeed = speeds[currentSpeedIndex]
            btnSpeed.text = speedLabels[currentSpeedIndex]
            // The rate applies to the current media; playEpisodeAtIndex resets it to 1.0x on an
            // episode change.
            mediaPlayer?.rate = nextSpeed
        }

        btnAudioTrack.setOnClickListener { showAudioTrackDialog() }

        playerSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Dragging only previews the time; no seek happens until the finger lifts. The bar
            // runs 0..1000, so progress 500 with a 1,200,000 ms length shows "10:00 / 20:00"; with
            // unknown length a fixed 1,440,000 ms span is used for the preview.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    val duration = getEffectiveDuration()
                    val ratio = (progress / 1000f).coerceIn(0f, 1f)
                    val targetMs = (ratio * (if (duration > 0) duration.toFloat() else 1_440_000f)).toLong()
                    txtPlayerTime.text = formatTime(targetMs, duration)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isUserTrackingSeek = true
                // Cancels auto-hide so the bars cannot vanish mid-drag.
                hideControlsHandler.removeCallbacksAndMessages(null)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // The seek runs before isUserTrackingSeek is cleared, so the TimeChanged events it
                // causes are already held back by expectedSeekTargetMs.
                executeSeek(playerSeekBar.progress.coerceIn(0, 1000))
                isUserTrackingSeek = false
                scheduleHideControls()
            }
        })
    }

    /**
     * Turns a 0..1000 bar value into a fraction and applies it to VLC both as a position and, when
     * the length is known, as an absolute time; e.g. 250 with a 1,200,000 ms length targets
     * 300,000 ms.
     */
    private fun executeSeek(targetProgress: Int) {
        val mp = mediaPlayer ?: return
        
        val duration = getEffectiveDuration()
        val ratio = (targetProgress / 1000f).coerceIn(0f, 1f)
        val targetMs = if (duration > 0L) (ratio * duration).toLong() else 0L

        // Always store the target (real ms or estimated) so updateProgressUI
        // does not snap back to the old VLC position after a seek.
        expectedSeekTargetMs = if (targetMs > 0L) targetMs else (ratio * 1_000_000f).toLong()
        // Restarting the timer gives each new seek its own 10-second window before the optimistic
        // target is dropped.
        seekConfirmHandler.removeCallbacksAndMessages(null)
        seekConfirmHandler.postDelayed({
            expectedSeekTargetMs = -1L
        }, 10_000L)

        // Keep playback moving while seeking.
        if (!mp.isPlaying) mp.play()

        // Position-based seeking (0.0-1.0) first.
        try {
            // The two-argument form is tried first; if it throws, the one-argument form is used
            // instead.
            mp.setPosition(ratio, false)
        } catch (e: Exception) {
            // Fall back to the single-argument setPosition
            try { mp.setPosition(ratio) } catch (_: Exception) {}
        }

        // Also apply the exact time when the duration is known.
        if (targetMs > 0L) {
            // Skipped when the length is unknown, because targetMs is then 0 and would jump to the
            // start.
            try { mp.setTime(targetMs, false) } catch (_: Exception) {}
        }
    }

    private fun setupVLC() {
        // An empty URL cannot be played, so the activity closes at once; mediaPlayer stays null
        // and every later safe call does nothing.
        if (streamUrl.isEmpty()) {
            Toast.makeText(this, "Invalid stream URL", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // LibVLC options fixed for this instance: OpenSL ES audio output, time-stretched audio for
        // non-1x rates, HTTP reconnects, 2000 ms network and file caching, and decoder tuning with
        // four threads.
        val options = arrayListOf(
            "--aout=opensles",
            "--audio-time-stretch",
            "--http-reconnect",
            "--network-caching=2000",
            "--file-caching=2000",
            "--sout-keep",
            "--avcodec-fast",
            "--avcodec-skiploopfilter=4",
            "--avcodec-threads=4"
        )

        libVLC = LibVLC(this, options)
        mediaPlayer = MediaPlayer(libVLC)

        // Attach the video layout
        mediaPlayer?.attachViews(vlcVideoLayout, null, true, false)

        // Each event is re-posted with runOnUiThread because the handling code changes views.
        mediaPlayer?.setEventListener { event ->
            runOnUiThread {
                when (event.type) {
                    MediaPlayer.Event.Buffering -> {
                        // Below 100 percent the loading panel shows e.g. "Buffering 42%…"; at 100
                        // it is hidden.
                        val percent = event.buffering
                        if (percent < 100f) {
                            playerLoadingContainer.visibility = View.VISIBLE
                            txtPlayerLoading.text = "Buffering ${percent.toInt()}%…"
                        } else {
                            playerLoadingContainer.visibility = View.GONE
                        }
                    }
                    MediaPlayer.Event.Playing -> {
                        playerLoadingContainer.visibility = View.GONE
                        btnPlayerPlayPause.setImageResource(android.R.drawable.ic_media_pause)
                        btnCenterPlayPause.setImageResource(android.R.drawable.ic_media_pause)
                    }
                    MediaPlayer.Event.Paused -> {
                        btnPlayerPlayPause.setImageResource(android.R.drawable.ic_media_play)
                        btnCenterPlayPause.setImageResource(android.R.drawable.ic_media_play)
                    }
                    MediaPlayer.Event.TimeChanged -> updateProgressUI()
                    MediaPlayer.Event.LengthChanged -> {
                        // A positive reported length replaces the intent or episode duration for
                        // every later calculation.
                        val len = event.lengthChanged
                        if (len > 0L) {
                            streamDurationMs = len
                            updateProgressUI()
                        }
                    }
                    MediaPlayer.Event.EncounteredError -> {
                        playerLoadingContainer.visibility = View.GONE
                        Toast.makeText(this, "Playback error", Toast.LENGTH_SHORT).show()
                    }
                    // End of media auto-advances; playNextEpisode does nothing after the last
                    // episode.
                    MediaPlayer.Event.EndReached -> {
                        playerLoadingContainer.visibility = View.GONE
                        playNextEpisode()
                    }
                }
            }
        }

        // The first load starts at the intent's START_POSITION_MS.
        loadStream(streamUrl, startPositionMs)
    }

    /**
     * Prefers VLC's own length, then the stored fallback; returns 0 when neither is positive,
     * which every caller treats as unknown.
     */
    private fun getEffectiveDuration(): Long {
        val mpDuration = mediaPlayer?.length ?: -1L
        if (mpDuration > 0L) return mpDuration
        if (streamDurationMs > 0L) return streamDurationMs
        return 0L
    }

    private fun loadStream(url: String, startMs: Long) {
        // Clear any pending debounce seeks since we are moving to a new video
        seekDebounceHandler.removeCallbacksAndMessages(null)
        pendingSeekTarget = -1L
        expectedSeekTargetMs = -1L
        seekConfirmHandler.removeCallbacksAndMessages(null)
        mediaFd?.close()
        mediaFd = null

        val media: Media = try {
            if (url.startsWith("/") || url.startsWith("file://")) {
                val filePath = url.removePrefix("file://")
                Media(libVLC, filePath)
            } else if (url.startsWith("content://")) {
                val contentUri = Uri.parse(url)
                val pfd = try {
                    // Opening through ContentResolver lets VLC read a provider-backed stream by
                    // descriptor; if that throws or returns null, the content Uri goes to VLC
                    // directly.
                    contentResolver.openFileDescriptor(contentUri, "r")
                } catch (e: Exception) {
                    null
                }
                if (pfd != null) {
                    // Kept in mediaFd so it stays open during playback; it is closed on the next
                    // load or in releasePlayer.
                    mediaFd = pfd
                    Media(libVLC, pfd.fileDescriptor)
                } else {
                    Media(libVLC, contentUri)
                }
            } else {
                Media(libVLC, Uri.parse(url))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure while building the media falls back to treating the string as a plain
            // Uri.
            Media(libVLC, Uri.parse(url))
        }
        // Hardware decoding is enabled without being forced.
        media.setHWDecoderEnabled(true, false)
        media.addOption(":http-user-agent=$USER_AGENT")
        if (startMs > 0L) {
            // start-time is given in seconds, so 90,500 ms becomes 90.5.
            media.addOption(":start-time=${startMs / 1000.0}")
        }

        mediaPlayer?.media = media
        // The local Media reference is released after it is handed to the player, then playback
        // starts.
        media.release()
        mediaPlayer?.play()
    }

    private fun updateProgressUI() {
        // Skips while the user drags or a debounced seek is queued, because seekBy has already put
        // the bar and time on the target.
        if (isUserTrackingSeek || pendingSeekTarget >= 0L) return

        val mp = mediaPlayer ?: return
        val totalMs = getEffectiveDuration()

        // Read from mediaPlayer.time; when time is 0 but position is known,
        // compute ms from position and totalMs instead.
        val currentMs: Long = when {
            // time can read 0 right after loading or seeking; position times length then stands
            // in, e.g. 0.25 of 1,200,000 ms gives 300,000.
            mp.time > 0L -> mp.time
            totalMs > 0L && mp.position > 0f -> (mp.position * totalMs).toLong()
            else -> 0L
        }

        // Keep the optimistic target active after a seek so we do not
        // jump back to the old VLC position while playback catches up.
        if (expectedSeekTargetMs >= 0L) {
            val reached = when {
                currentMs > 0L -> currentMs
                totalMs > 0L && mp.position > 0f -> (mp.position * totalMs).toLong()
                else -> -1L
            }
            // The display is held until VLC reports a time within 15 seconds of the target: with a
            // target of 300,000, a reading of 120,000 returns early, while 301,000 clears the
            // target and updates normally.
            if (reached <= 0L || kotlin.math.abs(reached - expectedSeekTargetMs) >= 15_000L) {
                return
            }

            expectedSeekTargetMs = -1L
            seekConfirmHandler.removeCallbacksAndMessages(null)
        }

        // Bar scale is 0..1000, so 300,000 of 1,200,000 ms gives 250.
        val progress = if (totalMs > 0) {
            ((currentMs.toFloat() / totalMs.toFloat()) * 1000f).toInt().coerceIn(0, 1000)
        } else if (mp.position > 0f) {
            // Use position fraction directly when duration is not yet known
            (mp.position * 1000f).toInt().coerceIn(0, 1000)
        } else {
            0
        }
        playerSeekBar.progress = progress
        txtPlayerTime.text = formatTime(currentMs, totalMs)
    }

    /**
     * Formats as MM:SS with no hours, so 3,725,000 ms reads 62:05. When totalMs is not positive it
     * asks getEffectiveDuration again and shows --:-- if still unknown, e.g. "02:05 / --:--".
     */
    private fun formatTime(timeMs: Long, totalMs: Long): String {
        val timeSec = (timeMs / 1000L).coerceAtLeast(0L)
        val timeMin = timeSec / 60
        val timeRemSec = timeSec % 60
        val timeStr = String.format(Locale.US, "%02d:%02d", timeMin, timeRemSec)

        val safeTotalMs = if (totalMs > 0L) totalMs else getEffectiveDuration()
        if (safeTotalMs <= 0L) {
            return "$timeStr / --:--"
        }

        val totalSec = (safeTotalMs / 1000L).coerceAtLeast(0L)
        val totalMin = totalSec / 60
        val totalRemSec = totalSec % 60
        val totalStr = String.format(Locale.US, "%02d:%02d", totalMin, totalRemSec)

        return "$timeStr / $totalStr"
    }

    /**
     * Icons switch immediately instead of waiting for the Playing or Paused event. Pausing keeps
     * the controls up, since the scheduled hide only fires while playing; playing restarts the
     * hide timer.
     */
    private fun togglePlayPause() {
        val mp = mediaPlayer ?: return
        if (mp.isPlaying) {
            mp.pause()
            btnPlayerPlayPause.setImageResource(android.R.drawable.ic_media_play)
            btnCenterPlayPause.setImageResource(android.R.drawable.ic_media_play)
            showControls()
        } else {
            mp.play()
            btnPlayerPlayPause.setImageResource(android.R.drawable.ic_media_pause)
            btnCenterPlayPause.setImageResource(android.R.drawable.ic_media_pause)
            scheduleHideControls()
        }
    }

    // Accumulates consecutive seeks and debounces the VLC seek call.
    private fun seekBy(deltaMs: Long) {
        val mp = mediaPlayer ?: return
        val duration = getEffectiveDuration()

        // Accumulate from already queued target to avoid snapping back to current playback time.
        val baseTarget = when {
            // The base is the newest known target: a still-queued target, then a seek awaiting
            // confirmation, then VLC's time or position, and last the bar fraction of the length
            // or of 1,440,000 ms.
            pendingSeekTarget >= 0L -> pendingSeekTarget
            expectedSeekTargetMs >= 0L -> expectedSeekTargetMs
            mp.time > 0L -> mp.time
            duration > 0L && mp.position > 0f -> (mp.position * duration).toLong()
            else -> (playerSeekBar.progress / 1000f * (if (duration > 0L) duration else 1_440_000L)).toLong()
        }

        val previousPendingTarget = pendingSeekTarget
        // Clamped to 0..length when the length is known; otherwise only negative targets are
        // clamped.
        val newTarget = if (duration > 0L) {
            (baseTarget + deltaMs).coerceIn(0L, duration)
        } else {
            (baseTarget + deltaMs).coerceAtLeast(0L)
        }

        pendingSeekTarget = newTarget

        // The HUD shows the whole jump from the last fired target or the playback time
        var hudBase = baseTarget
        // HUD example: at 60,000 ms, two quick +10 s taps queue 70,000 then 80,000; on the second
        // tap hudBase falls back to mp.time 60,000, so the HUD reads +00:20 instead of +00:10.
        if (previousPendingTarget >= 0L || expectedSeekTargetMs >= 0L) {
            if (expectedSeekTargetMs >= 0L) {
                hudBase = expectedSeekTargetMs
            } else if (mp.time > 0L) {
                hudBase = mp.time
            }
        }
        val totalDeltaSec = ((newTarget - hudBase) / 1000L).toInt()

        // Optimistically update seekbar and time text immediately
        val visualProgress = if (duration > 0) {
            (newTarget.toFloat() / duration.toFloat()).coerceIn(0f, 1f)
        } else if (mp.position > 0f) {
            (mp.position + deltaMs / 1_440_000f).coerceIn(0f, 1f)
        } else {
            0f
        }
        // The bar moves now, and the debounced block below reads this same progress back, so the
        // seek lands where the bar shows.
        playerSeekBar.progress = (visualProgress * 1000f).toInt().coerceIn(0, 1000)
        txtPlayerTime.text = formatTime(newTarget, duration)

        showSeekHud(totalDeltaSec)
        scheduleHideHuds()
        scheduleHideControls()

        // Debounce the actual seek call by 400ms
        seekDebounceHandler.removeCallbacksAndMessages(null)
        // Each call replaces the pending post, so only the last call of a rapid burst reaches
        // executeSeek, 400 ms after it; clearing pendingSeekTarget first lets updateProgressUI run
        // again.
        seekDebounceHandler.postDelayed({
            val finalTarget = pendingSeekTarget
            pendingSeekTarget = -1L
            if (finalTarget < 0L) return@postDelayed

            executeSeek(playerSeekBar.progress.coerceIn(0, 1000))
        }, 400L)
    }

    /**
     * Modes 0 and 1 clear any forced ratio and set a scale, 0 to fit or 1.25 to zoom; modes 2 and
     * 3 set a fixed ratio string.
     */
    private fun toggleAspectRatio() {
        val mp = mediaPlayer ?: return
        resizeModeIndex = (resizeModeIndex + 1) % 4
        when (resizeModeIndex) {
            0 -> {
                mp.setAspectRatio(null)
                mp.scale = 0f // Auto / Scale to fit window
                btnAspectRatio.text = "FIT"
            }
            1 -> {
                mp.setAspectRatio(null)
                mp.scale = 1.25f // Slight zoom
                btnAspectRatio.text = "ZOOM"
            }
            2 -> {
                mp.setAspectRatio("16:9")
                btnAspectRatio.text = "16:9"
            }
            3 -> {
                mp.setAspectRatio("4:3")
                btnAspectRatio.text = "4:3"
            }
        }
    }

    /**
     * Lists VLC's audio tracks except those with id -1, marks the active one with a check, and
     * applies the chosen id; with no tracks left it only shows a toast.
     */
    private fun showAudioTrackDialog() {
        val mp = mediaPlayer ?: return
        val rawTracks = mp.audioTracks ?: emptyArray()
        val activeTracks = rawTracks.filter { it.id != -1 }
        if (activeTracks.isEmpty()) {
            Toast.makeText(this, "Default Audio Active (Dolby EAC-3/DTS/AAC)", Toast.LENGTH_SHORT).show()
            return
        }
        val currentTrackId = mp.audioTrack
        val trackNames = activeTracks.map { track ->
            val trackName = if (!track.name.isNullOrEmpty()) track.name else "Track ${track.id}"
            val isSelected = track.id == currentTrackId
            if (isSelected) "$trackName ✓" else trackName
        }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle("Select Audio Track (Dub)")
            .setItems(trackNames) { _, which ->
                mp.setAudioTrack(activeTracks[which].id)
                // The toast reuses the label, so reselecting the active track shows its check mark
                // too.
                Toast.makeText(this, "Selected ${trackNames[which]}", Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    /**
     * Ignored while locked so nothing can reveal controls under the lock layer; each show restarts
     * the 4-second hide timer.
     */
    private fun showControls() {
        if (isScreenLocked) return
        isControlsVisible = true
        playerTopBar.visibility = View.VISIBLE
        playerBottomBar.visibility = View.VISIBLE
        playerCenterControls.visibility = View.VISIBLE
        
        scheduleHideControls()
    }

    /**
     * Also closes the episode drawer and hides again any system bars a swipe may have revealed.
     */
    private fun hideControls() {
        if (isScreenLocked) return
        isControlsVisible = false
        playerTopBar.visibility = View.GONE
        playerBottomBar.visibility = View.GONE
        playerCenterControls.visibility = View.GONE
        episodesDrawer.visibility = View.GONE
        
        hideSystemUI()
    }

    private fun toggleControls() {
        if (isControlsVisible) hideControls() else showControls()
    }

    /**
     * Hides after 4 s only if media is playing and no drag is under way; otherwise the controls
     * stay until the next toggle or schedule.
     */
    private fun scheduleHideControls() {
        hideControlsHandler.removeCallbacksAndMessages(null)
        hideControlsHandler.postDelayed({
            val mp = mediaPlayer
            if (mp != null && mp.isPlaying && !isUserTrackingSeek) {
                hideControls()
            }
        }, 4000L)
    }

    /**
     * The lock flag is set before hiding, and hideControls refuses to run once locked, so the bars
     * are hidden by hand here.
     */
    private fun lockScreen() {
        isScreenLocked = true
        isControlsVisible = false
        playerTopBar.visibility = View.GONE
        playerBottomBar.visibility = View.GONE
        playerCenterControls.visibility = View.GONE
        episodesDrawer.visibility = View.GONE
        hideSystemUI()
        
        lockedTouchLayer.visibility = View.VISIBLE
        // bringToFront raises the touch layer above the controls and then the overlay above the
        // layer, so only the overlay can be hit.
        lockedTouchLayer.bringToFront()
        lockOverlayContainer.bringToFront()
        showLockOverlay()
        Toast.makeText(this, "🔒 Screen Locked", Toast.LENGTH_SHORT).show()
    }

    /**
     * Cancels the overlay's pending hide, hides layer and overlay, then brings back the controls,
     * which showControls allows again now that the flag is false.
     */
    private fun unlockScreen() {
        isScreenLocked = false
        hideLockOverlayHandler.removeCallbacksAndMessages(null)
        lockedTouchLayer.visibility = View.GONE
        lockOverlayContainer.visibility = View.GONE
        
        showControls()
        Toast.makeText(this, "🔓 Screen Unlocked", Toast.LENGTH_SHORT).show()
    }

    /**
     * Each call restarts a 3.5-second timer, so repeated taps keep the unlock overlay visible.
     */
    private fun showLockOverlay() {
        hideLockOverlayHandler.removeCallbacksAndMessages(null)
        lockOverlayContainer.visibility = View.VISIBLE
        lockOverlayContainer.bringToFront()
        hideLockOverlayHandler.postDelayed({ lockOverlayContainer.visibility = View.GONE }, 3500L)
    }

    /**
     * Item position maps straight to an episodesList index; after switching, the adapter is told
     * its data changed so rows redraw.
     */
    private fun setupEpisodesList() {
        val adapter = EpisodeAdapter(this, episodesList)
        listEpisodes.adapter = adapter
        listEpisodes.setOnItemClickListener { _, _, position, _ ->
            episodesDrawer.visibility = View.GONE
            playEpisodeAtIndex(position)
            adapter.notifyDataSetChanged()
        }
    }

    private fun toggleEpisodesDrawer() {
        // Opening also scrolls the list to the current episode.
        if (episodesDrawer.visibility == View.VISIBLE) {
            episodesDrawer.visibility = View.GONE
        } else {
            episodesDrawer.visibility = View.VISIBLE
            listEpisodes.setSelection(currentEpisodeIndex)
        }
    }

    private fun playEpisodeAtIndex(index: Int) {
        // Out-of-range indexes and the episode already playing are ignored, so tapping the current
        // row does nothing.
        if (index < 0 || index >= episodesList.size || index == currentEpisodeIndex) return

        val episode = episodesList[index]
        // An episode without a URL cannot be loaded here; its id and index go back to the caller
        // as the result, and the activity closes without a transition animation.
        if (episode.url.isEmpty()) {
            if (isFinishingPlayer) return
            isFinishingPlayer = true

            val result = Intent().apply {
                putExtra("SWITCH_TO_EPISODE_ID", episode.id)
                putExtra("CURRENT_EPISODE_INDEX", index)
                putExtra("LAST_POSITION_MS", 0L)
            }
            setResult(RESULT_OK, result)
            releasePlayer()
            finish()
            overridePendingTransition(0, 0)
            return
        }

        currentEpisodeIndex = index
        streamUrl = episode.url
        streamTitle = episode.title

        // Duration becomes the episode's value in ms or unknown, so the previous episode's length
        // is not reused before LengthChanged arrives.
        if (episode.durationSeconds > 0L) {
            streamDurationMs = episode.durationSeconds * 1000L
        } else {
            streamDurationMs = 0L
        }

        txtPlayerTitle.text = episode.title
        // Speed resets to 1.0x for the new episode.
        currentSpeedIndex = 2
        btnSpeed.text = speedLabels[currentSpeedIndex]
        mediaPlayer?.rate = speeds[currentSpeedIndex]

        playerLoadingContainer.visibility = View.VISIBLE
        txtPlayerLoading.text = "Loading episode…"

        // Switching episodes always starts from 0 ms.
        loadStream(episode.url, 0L)
        Toast.makeText(this, "▶ ${episode.title}", Toast.LENGTH_SHORT).show()
    }

    private fun playNextEpisode() {
        // Advances only when another episode follows; at the end of the list playback just stays
        // ended.
        if (currentEpisodeIndex + 1 < episodesList.size) {
            Toast.makeText(this, "Playing next episode…", Toast.LENGTH_SHORT).show()
            playEpisodeAtIndex(currentEpisodeIndex + 1)
        }
    }

    /**
     * State for one touch sequence lives in these locals, captured by the touch listener below so
     * it persists across DOWN, MOVE and UP.
     */
    private fun setupGestures() {
        var startX = 0f
        var startY = 0f
        var isVerticalGesture = false
        var isHorizontalGesture = false
        var isLeftHalf = false
        var startVolume = 0
        var startBrightness = 0.5f
        var seekDeltaSec = 0
        var hasSelectedGestureDirection = false
        val gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // While locked, taps only show the unlock overlay.
                if (isScreenLocked) {
                    showLockOverlay()
                    return true
                }
                if (episodesDrawer.visibility == View.VISIBLE) {
                    episodesDrawer.visibility = View.GONE
                    return true
                }
                toggleControls()
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                if (isScreenLocked) {
                    showLockOverlay()
                    return true
                }
                // Falls back to the display width before the root has been measured.
                val width = if (playerRootLayout.width > 0) playerRootLayout.width else resources.displayMetrics.widthPixels
                val x = e.x
                // Screen thirds: with width 1800, x below 600 seeks back 10 s, above 1200 forward,
                // and the middle third does not seek; showSeekHud then sets the HUD text to a
                // fixed 10 s.
                if (x < width / 3) {
                    seekBy(-10_000L)
                    showSeekHud(-10)
                    scheduleHideHuds()
                    return true
                } else if (x > width * 2 / 3) {
                    seekBy(10_000L)
                    showSeekHud(10)
                    scheduleHideHuds()
                    return true
                }
                return false
            }
        })

        playerRootLayout.setOnTouchListener { _, event ->
            if (isScreenLocked) {
                if (event.action == MotionEvent.ACTION_DOWN) showLockOverlay()
                return@setOnTouchListener true
            }

            // The detector sees every event for taps and double taps; the swipe logic below works
            // on the same events independently.
            gestureDetector.onTouchEvent(event)

            val width = if (playerRootLayout.width > 0) playerRootLayout.width else resources.displayMetrics.widthPixels
            val height = if (playerRootLayout.height > 0) playerRootLayout.height else resources.displayMetrics.heightPixels

            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = event.x
                    startY = event.y
                    hasSelectedGestureDirection = false
                    isVerticalGesture = false
                    isHorizontalGesture = false
                    // Left half controls brightness and right half volume, decided at press time.
                    isLeftHalf = event.x < width / 2f
                    startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    val winBright = window.attributes.screenBrightness
                    // A negative window brightness means no override is set, so the swipe starts
                    // from 0.5.
                    startBrightness = if (winBright < 0f) 0.5f else winBright
                    seekDeltaSec = 0
                }

                MotionEvent.ACTION_MOVE -> {
                    val deltaX = event.x - startX
                    val deltaY = event.y - startY

                    // Direction is fixed once movement passes 30 px on either axis, taking
                    // whichever axis moved more, and stays for the rest of the gesture.
                    if (!hasSelectedGestureDirection && (kotlin.math.abs(deltaX) > 30f || kotlin.math.abs(deltaY) > 30f)) {
                        hasSelectedGestureDirection = true
                        if (kotlin.math.abs(deltaY) > kotlin.math.abs(deltaX)) {
                            isVerticalGesture = true
                            isHorizontalGesture = false
                        } else {
                            isHorizontalGesture = true
                            isVerticalGesture = false
                        }
                    }

                    if (hasSelectedGestureDirection) {
                        if (isVerticalGesture) {
                            // A swipe across 70% of the height covers the full range, upward
                            // positive. With height 1000, 350 px up gives 0.5, so brightness 0.5
                            // becomes 1.0, or volume 5 of 15 becomes 12.
                            val swipeProgress = (startY - event.y) / (height * 0.7f)
                            if (isLeftHalf) {
                                val newBright = (startBrightness + swipeProgress).coerceIn(0.01f, 1.0f)
                                val attrs = window.attributes
                                attrs.screenBrightness = newBright
                                window.attributes = attrs
                                showBrightnessHud((newBright * 100).toInt())
                            } else {
                                val newVol = (startVolume + (swipeProgress * maxVolume).toInt()).coerceIn(0, maxVolume)
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0)
                                showVolumeHud((newVol.toFloat() / maxVolume * 100).toInt())
                            }
                        } else if (isHorizontalGesture) {
                            // 60% of the width maps to 90 s: with width 2000, 600 px right gives
                            // (600/1200)*90 = +45 s, shown live but applied only on release.
                            seekDeltaSec = ((deltaX / (width * 0.6f)) * 90f).toInt()
                            showSeekHud(seekDeltaSec)
                        }
                    }
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // The seek fires once on release through seekBy, which clamps and debounces
                    // it.
                    if (isHorizontalGesture && seekDeltaSec != 0) {
                        seekBy(seekDeltaSec * 1000L)
                    }
                    if (hasSelectedGestureDirection) {
                        scheduleHideHuds()
                        scheduleHideControls()
                    }
                    hasSelectedGestureDirection = false
                    isVerticalGesture = false
                    isHorizontalGesture = false
                }
            }
            // Always consumes, so the layout keeps receiving the move and up events of the
            // gesture.
            return@setOnTouchListener true
        }
    }

    /**
     * Each HUD cancels the pending hide and hides the other two, so only one shows, and it stays
     * up during a drag until scheduleHideHuds runs.
     */
    private fun showBrightnessHud(percent: Int) {
        hideHudHandler.removeCallbacksAndMessages(null)
        playerHudBrightness.visibility = View.VISIBLE
        playerHudVolume.visibility = View.GONE
        playerHudSeek.visibility = View.GONE
        progressPlayerBrightness.progress = percent
        txtPlayerBrightnessValue.text = "$percent%"
        txtPlayerBrightnessIcon.text = if (percent < 30) "🔅" else "☀️"
    }

    private fun showVolumeHud(percent: Int) {
        hideHudHandler.removeCallbacksAndMessages(null)
        playerHudVolume.visibility = View.VISIBLE
        playerHudBrightness.visibility = View.GONE
        playerHudSeek.visibility = View.GONE
        progressPlayerVolume.progress = percent
        txtPlayerVolumeValue.text = "$percent%"
        txtPlayerVolumeIcon.text = if (percent == 0) "🔇" else if (percent > 50) "🔊" else "🔉"
    }

    private fun showSeekHud(deltaSeconds: Int) {
        hideHudHandler.removeCallbacksAndMessages(null)
        playerHudSeek.visibility = View.VISIBLE
        playerHudBrightness.visibility = View.GONE
        playerHudVolume.visibility = View.GONE
        // Sign plus MM:SS of the delta: -75 becomes "-01:15", and 0 shows "+00:00".
        val prefix = if (deltaSeconds >= 0) "+" else "-"
        val absSeconds = kotlin.math.abs(deltaSeconds)
        val m = absSeconds / 60
        val s = absSeconds % 60
        txtPlayerSeekDelta.text = String.format(Locale.US, "%s%02d:%02d", prefix, m, s)
        txtPlayerSeekIcon.text = if (deltaSeconds >= 0) "⏩" else "⏪"
    }

    private fun scheduleHideHuds() {
        hideHudHandler.removeCallbacksAndMessages(null)
        // Hides all three HUDs 1.2 s after the latest schedule.
        hideHudHandler.postDelayed({
            playerHudBrightness.visibility = View.GONE
            playerHudVolume.visibility = View.GONE
            playerHudSeek.visibility = View.GONE
        }, 1200L)
    }

    /**
     * The guard stops a second call from setting the result twice; the position is read before
     * releasePlayer nulls the player.
     */
    private fun finishWithResult() {
        if (isFinishingPlayer) return
        isFinishingPlayer = true

        val resultIntent = Intent().apply {
            putExtra("LAST_POSITION_MS", mediaPlayer?.time ?: 0L)
            putExtra("CURRENT_EPISODE_INDEX", currentEpisodeIndex)
            // Sets this result apart from the SWITCH_TO_EPISODE_ID result built in
            // playEpisodeAtIndex.
            putExtra("EXIT_TO_BROWSE", true)
        }
        setResult(RESULT_OK, resultIntent)
        releasePlayer()
        finish()
        overridePendingTransition(0, 0)
    }

    /**
     * Later calls, e.g. from onDestroy after finishWithResult, find the fields null and skip the
     * releases. The player is stopped, detached and released before LibVLC, and the descriptor is
     * closed last; an exception skips the remaining steps.
     */
    private fun releasePlayer() {
        seekDebounceHandler.removeCallbacksAndMessages(null)
        pendingSeekTarget = -1L
        expectedSeekTargetMs = -1L
        seekConfirmHandler.removeCallbacksAndMessages(null)
        try {
            mediaPlayer?.stop()
            mediaPlayer?.detachViews()
            mediaPlayer?.release()
            mediaPlayer = null
            libVLC?.release()
            libVLC = null
            mediaFd?.close()
            mediaFd = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Back press order: while locked it only shows the overlay and a toast, an open drawer is
     * closed, otherwise the player exits with a result.
     */
    private fun setupBackPressHandler() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (isScreenLocked) {
                    showLockOverlay()
                    Toast.makeText(this@NativePlayerActivity, "🔒 Screen is locked. Tap unlock to exit.", Toast.LENGTH_SHORT).show()
                } else if (episodesDrawer.visibility == View.VISIBLE) {
                    episodesDrawer.visibility = View.GONE
                } else {
                    finishWithResult()
                }
            }
        })
    }

    /**
     * Hides both system bars with swipe-to-reveal through WindowInsetsControllerCompat; if that
     * throws, the deprecated immersive-sticky flags are set instead.
     */
    private fun hideSystemUI() {
        try {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val controller = WindowInsetsControllerCompat(window, window.decorView)
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } catch (_: Exception) {
            try {
                @Suppress("DEPRECATION")
                val visibility = (View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                window.decorView.systemUiVisibility = visibility
            } catch (_: Exception) {}
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // PiP needs API 26; only a playing player that is not exiting shrinks into a fixed 16:9
        // window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mediaPlayer?.isPlaying == true && !isFinishingPlayer) {
            try {
                val aspectRatio = Rational(16, 9)
                val params = PictureInPictureParams.Builder()
                    .setAspectRatio(aspectRatio)
                    .build()
                enterPictureInPictureMode(params)
            } catch (e: Exception) {
                // If PiP cannot be entered, pause instead
                try { mediaPlayer?.pause() } catch (_: Exception) {}
            }
        }
    }

    override fun onStart() {
        super.onStart()
        hideSystemUI()
        try {
            // Re-attaches the video layout whenever the activity becomes visible again; failures
            // are only logged.
            mediaPlayer?.attachViews(vlcVideoLayout, null, true, false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()
        try {
            mediaPlayer?.attachViews(vlcVideoLayout, null, true, false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Icons are synced to the real state, since playback may have been paused while the
        // activity was in the background.
        val isPlaying = mediaPlayer?.isPlaying == true
        btnPlayerPlayPause.setImageResource(if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
        btnCenterPlayPause.setImageResource(if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
    }

    override fun onPause() {
        super.onPause()
        // In PiP, keep playing in the mini-window.
        if (isInPictureInPictureMode()) return
        // Outside PiP, leaving the foreground pauses playback; onStop repeats the check.
        try {
            if (mediaPlayer?.isPlaying == true) {
                mediaPlayer?.pause()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onStop() {
        super.onStop()
        // Clear any pending seek debounce
        seekDebounceHandler.removeCallbacksAndMessages(null)
        pendingSeekTarget = -1L
        expectedSeekTargetMs = -1L
        seekConfirmHandler.removeCallbacksAndMessages(null)

        // Pending and optimistic seeks are dropped first, then playback is paused unless the
        // player is exiting or shown in PiP.
        val isInPip = isInPictureInPictureMode()
        if (!isFinishingPlayer && !isInPip) {
            try {
                if (mediaPlayer?.isPlaying == true) {
                    mediaPlayer?.pause()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Entering PiP cancels hide timers and hides every overlay; leaving it brings the controls
        // back only if they were showing before.
        if (isInPictureInPictureMode) {
            // Hide standard player components in PiP
            hideControlsHandler.removeCallbacksAndMessages(null)
            hideHudHandler.removeCallbacksAndMessages(null)
            playerTopBar.visibility = View.GONE
            playerBottomBar.visibility = View.GONE
            playerCenterControls.visibility = View.GONE
            episodesDrawer.visibility = View.GONE
            playerLoadingContainer.visibility = View.GONE
            playerHudBrightness.visibility = View.GONE
            playerHudVolume.visibility = View.GONE
            playerHudSeek.visibility = View.GONE
            lockOverlayContainer.visibility = View.GONE
        } else {
            // Restore player components when PiP is closed/expanded
            if (isControlsVisible) {
                showControls()
            }
            hideSystemUI()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Final teardown; after an earlier finishWithResult the fields are already null.
        releasePlayer()
    }

    companion object {
        /**
         * Sent as the HTTP user agent option on every media that loadStream builds.
         */
        private const val USER_AGENT = "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

        // Episodes JSON handed over in memory before the activity starts;
        // read first in parseEpisodesJson, before the intent extras.
        var rawEpisodesJson: String? = null
    }
}
