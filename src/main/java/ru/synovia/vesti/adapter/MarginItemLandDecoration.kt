/*
 * Sets item offsets for a list whose item 0 is a standalone block. Items 1 to 4 get no offsets
 * from this decoration. Items after 4 alternate horizontally, mirroring MarginItemDecoration: even
 * positions get half the gap on the left and the full gap on the right, and odd positions get the
 * reverse. The dp values are converted to pixels on every call.
 */
package ru.synovia.vesti.adapter

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ru.synovia.vesti.core.Utils
import trikita.log.Log

class MarginItemLandDecoration : RecyclerView.ItemDecoration() {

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
            outRect.left = spaceHorizontal
            outRect.right = spaceHorizontal
            outRect.bottom = spaceVertical
        }
        // Positions 1 to 4, and NO_POSITION (-1), fall through both branches and keep zero
        // offsets.
        if (position > 4) {
            outRect.top = spaceVertical
            Log.d("position", position, position % 2)
            // Position 5 is odd and gets 24dp left and 12dp right; position 6 gets 12dp left and
            // 24dp right.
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
