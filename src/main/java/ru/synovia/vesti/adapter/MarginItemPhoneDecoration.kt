package ru.synovia.vesti.adapter

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ru.synovia.vesti.core.Utils

class MarginItemPhoneDecoration : RecyclerView.ItemDecoration() {

    // Vertical values in DP
    private var spaceVerticalDp = 12

    private var spaceHorizontalDp = 24

    private var spaceVertical = 12

    private var spaceHorizontal = 24

    /**
     * Position 0 and positions after 4 take the full width. Positions 1 to 4 stand two a row: odd
     * ones on the left, even ones on the right, with half margins on the inside.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        spaceVertical = Utils.dptopx(view.context, spaceVerticalDp)
        spaceHorizontal = Utils.dptopx(view.context, spaceHorizontalDp)
        val position = parent.getChildAdapterPosition(view)
        outRect.top = spaceVertical
        outRect.bottom = spaceVertical
        outRect.left = spaceHorizontal
        outRect.right = spaceHorizontal
        if (position in 1..4) {
            if (position % 2 == 0) outRect.left = spaceHorizontal / 2 else outRect.right = spaceHorizontal / 2
        }
    }
}
