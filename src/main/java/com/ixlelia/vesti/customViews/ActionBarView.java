/*
 * Inflates the action_bar layout into this RelativeLayout and shows a title with back and share
 * buttons, whose visibility and click listeners depend on the exact activity class of the given
 * context. The title can be replaced later through changeTitle.
 */
package com.ixlelia.vesti.customViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlelia.vesti.R;
import com.ixlelia.vesti.activities.DetailsActivity;
import com.ixlelia.vesti.activities.MainActivity;
import com.ixlelia.vesti.activities.PrefActivity;

public class ActionBarView extends RelativeLayout {
    TextView titleTextView;
    ImageButton backButton;
    ImageButton shareButton;

    public ActionBarView(Context context, String title,
                         View.OnClickListener onBackButtonListener,
                         View.OnClickListener onShareButtonListener) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.action_bar, this, true);
        titleTextView = (TextView) findViewById(R.id.my_action_bar_title);
        backButton = (ImageButton) findViewById(R.id.backButton);
        shareButton = (ImageButton) findViewById(R.id.shareButton);
        // Exact class comparison: a subclass of these activities or a wrapped context matches
        // neither branch, and the buttons then keep the layout's own visibility with no listeners
        // attached.
        if (context.getClass() == MainActivity.class) {
            backButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
        } else if (context.getClass() == DetailsActivity.class || context.getClass() == PrefActivity.class) {
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(onBackButtonListener);
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(onShareButtonListener);
        }
        // Runs after the button setup for every context type, so the title is set even when
        // neither branch matched.
        changeTitle(title);
    }

    public void changeTitle(String title) {
        titleTextView.setText(title);
    }

}
