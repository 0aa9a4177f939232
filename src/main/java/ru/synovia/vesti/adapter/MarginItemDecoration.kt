/*
 * Gives every grid item the same top and bottom gap and splits the horizontal gap by position
 * parity. Even positions get the full gap on the left and half on the right, and odd positions get
 * the reverse. The dp values are converted to pixels on each call, using the view's context.
 */
package ru.synovia.vesti.adapter

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ru.synovia.vesti.core.Utils
import trikita.log.Log

class MarginItemDecoration : RecyclerView.ItemDecoration() {

    // Vertical values in DP
    private var spaceVerticalDp = 12

    private var spaceHorizontalDp = 24

    private var spaceVertical = 12

    private var spaceHorizontal = 24

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        spaceVertical = Utils.dptopx(view.context, spaceVerticalDp)
        spaceHorizontal = Utils.dptopx(view.context, spaceHorizontalDp)
        // NO_POSITION is -1, and -1 % 2 is -1, so such a view takes the odd branch.
        val position = parent.getChildAdapterPosition(view)
        outRect.top = spaceVertical
        Log.d("position", position, position % 2)
        // With 24dp, position 0 gets 24dp left and 12dp right, and position 1 gets 12dp left and
        // 24dp right.
        if (position % 2 == 0) {
            outRect.left = spaceHorizontal
            outRect.right = spaceHorizontal / 2
        } else {
            outRect.left = spaceHorizontal / 2
            outRect.right = spaceHorizontal
        }
        outRect.bottom = spaceVertical
    }
}
