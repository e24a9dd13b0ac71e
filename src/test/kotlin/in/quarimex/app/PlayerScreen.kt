/*
 * Builds NativePlayerActivity from an Intent holding the given extras. Gives tests short ways to
 * start it, find views, read text and visibility, and send clicks, taps, double taps and swipes.
 * The main looper only runs through idle, which advances Robolectric's paused clock, so helpers
 * that should let posted work finish call it. swipe leaves the work posted by its last event to
 * the caller. activity and player are read anew on each access, so they reach the current objects
 * after the activity changes media.
 */
package `in`.quarimex.app

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import org.videolan.libvlc.MediaPlayer
import java.time.Duration

/** Starts the player screen from an Intent, as its caller does, and drives it as its user does. */
class PlayerScreen(vararg extras: Pair<String, Any>) {
    val controller: ActivityController<NativePlayerActivity>

    init {
        val intent = Intent(RuntimeEnvironment.getApplication(), NativePlayerActivity::class.java)
        // Only String, Long and Int values reach the Intent; a value of any other type is left
        // out.
        for ((key, value) in extras) when (value) {
            is String -> intent.putExtra(key, value)
            is Long -> intent.putExtra(key, value)
            is Int -> intent.putExtra(key, value)
        }
        controller = Robolectric.buildActivity(NativePlayerActivity::class.java, intent)
    }

    val activity: NativePlayerActivity get() = controller.get()

    /** The stand-in engine's player; the test plays the engine's part through it. */
    val player: MediaPlayer get() = ReflectionHelpers.getField(activity, "mediaPlayer")

    /**
     * setup runs create, start, post-create, resume and visible in one go, which also lays the
     * views out and gives them sizes.
     */
    fun start() = apply { controller.setup() }

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    fun visible(id: Int) = view<View>(id).visibility == View.VISIBLE

    fun text(id: Int) = view<android.widget.TextView>(id).text.toString()

    fun click(id: Int) = apply { view<View>(id).performClick(); idle() }

    /**
     * With the default 0, only tasks already due run; a larger ms also runs anything delayed up to
     * that time.
     */
    fun idle(ms: Long = 0) = apply { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)) }

    fun touch(target: View, action: Int, x: Float, y: Float, downTime: Long) {
        // Events of one gesture share downTime, so views see them as a single down-to-up sequence.
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
        target.dispatchTouchEvent(event)
        event.recycle()
    }

    fun tap(x: Float, y: Float, target: View = view(R.id.playerRootLayout)) = apply {
        val downTime = SystemClock.uptimeMillis()
        touch(target, MotionEvent.ACTION_DOWN, x, y, downTime)
        touch(target, MotionEvent.ACTION_UP, x, y, downTime)
        idle() // a view's click is posted
    }

    /**
     * The 100 ms gap between taps is well within Android's double-tap timeout.
     */
    fun doubleTap(x: Float, y: Float) = apply { tap(x, y); idle(100); tap(x, y) }

    fun swipe(fromX: Float, fromY: Float, toX: Float, toY: Float) = apply {
        val root = view<View>(R.id.playerRootLayout)
        val downTime = SystemClock.uptimeMillis()
        touch(root, MotionEvent.ACTION_DOWN, fromX, fromY, downTime)
        // The 50 ms pauses give the move and the up their own event times.
        idle(50)
        touch(root, MotionEvent.ACTION_MOVE, toX, toY, downTime)
        idle(50)
        touch(root, MotionEvent.ACTION_UP, toX, toY, downTime)
    }

    val width get() = view<View>(R.id.playerRootLayout).width.toFloat()
    val height get() = view<View>(R.id.playerRootLayout).height.toFloat()
}
