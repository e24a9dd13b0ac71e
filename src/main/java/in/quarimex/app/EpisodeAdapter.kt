/*
 * Renders each episode as a two-line row: a white title, or red with a play marker and "(Playing)"
 * tag when its position equals the activity's currentEpisodeIndex, over a grey line of quality,
 * language and size. The index is read while each row is bound, so rows already on screen keep
 * their old highlight until they are redrawn.
 */
package `in`.quarimex.app

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * Lightweight ArrayAdapter for the episode picker panel.
 */
class EpisodeAdapter(
    private val activity: NativePlayerActivity,
    items: List<EpisodeItem>,
) : ArrayAdapter<EpisodeItem>(
    activity,
    android.R.layout.simple_list_item_2,
    android.R.id.text1,
    items
) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        val item = getItem(position) ?: return view
        val t1 = view.findViewById<TextView>(android.R.id.text1)
        val t2 = view.findViewById<TextView>(android.R.id.text2)

        // Reset to white on every bind, because a recycled row may still carry the red highlight.
        t1.setTextColor(Color.WHITE)
        t1.textSize = 13f

        val prefix = if (position == activity.currentEpisodeIndex) "▶ " else ""
        val activeTag = if (position == activity.currentEpisodeIndex) " (Playing)" else ""
        t1.text = "$prefix${item.title}$activeTag"
        if (position == activity.currentEpisodeIndex)
            t1.setTextColor(Color.parseColor("#E11D48"))

        t2.setTextColor(Color.parseColor("#94A3B8"))
        t2.textSize = 10f
        // Integer division truncates, so 1,572,864 bytes shows "1 MB" and anything under 1 MB
        // shows "0 MB".
        val sizeText = if (item.fileSize > 0) "${item.fileSize / 1024 / 1024} MB · " else ""
        t2.text = "${item.quality} · ${item.language} · $sizeText"
        return view
    }
}
