/*
 * Sets item offsets for a list whose first item stands apart with the full gap on every side.
 * Every later item gets the vertical gap above and below. Its horizontal gap alternates by parity:
 * even positions get half on the left and full on the right, and odd positions get full on the
 * left and half on the right. The dp values are converted to pixels on every call.
 */
package ru.synovia.vesti.adapter

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ru.synovia.vesti.core.Utils
import trikita.log.Log

class MarginItemPortTableDecoration : RecyclerView.ItemDecoration() {

    // Vertical values in DP
    private var spaceVerticalDp = 12

    private var spaceHorizontalDp = 24

    private var spaceVertical = 12

    private var spaceHorizontal = 24

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        spaceVertical = Utils.dptopx(view.context, spaceVerticalDp)
        spaceHorizontal = Utils.dptopx(view.context, spaceHorizontalDp)
        val position = parent.getChildAdapterPosition(view)

        // first block
        if (position == 0) {
            // Position 0 differs from later items only in its equal full margins on both sides.
            outRect.top = spaceVertical
            outRect.right = spaceHorizontal
            outRect.left = spaceHorizontal
            outRect.bottom = spaceVertical
        }
        // NO_POSITION (-1) matches neither branch, so a view without an adapter position gets no
        // offsets.
        if (position > 0) {
            outRect.top = spaceVertical
            Log.d("position", position, position % 2)
            // With 24dp, position 1 gets 24dp left and 12dp right, and position 2 gets 12dp left
            // and 24dp right.
            if (position % 2 == 0) {
                outRect.left = spaceHorizontal / 2
                outRect.right = spaceHorizontal
            } else {
                outRect.left = spaceHorizontal
                outRect.right = spaceHorizontal / 2
            }
            outRect.bottom = spaceVertical
        }
    }
}
