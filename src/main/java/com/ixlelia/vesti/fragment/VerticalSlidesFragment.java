/*
 * Lists all articles as a vertical scroll of category sections, each a coloured header followed by
 * a horizontally scrolling row of 150dp slides. drawArticles walks the list once, grouping
 * consecutive articles by category and placing CATEGORY_MAIN articles under the CATEGORY_COMMON
 * header, while getView inflates each slide, tags it with its article and highlights the selected
 * one. Taps go through onClick, which recolours the slides, stores the selection and reports it,
 * and selectArticle reuses that path by simulating a click. The selection survives state saves as
 * a Parcelable, and a receiver redraws everything when NewsLoader broadcasts ACTION_UPDATED.
 */
package com.ixlelia.vesti.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixlelia.vesti.R;
import com.ixlelia.vesti.api.NewsLoader;
import com.ixlelia.vesti.VestiApplication;
import com.ixlelia.vesti.database.TableImages;
import com.ixlelia.vesti.listeners.OnArticleSelectedListener;
import com.ixlelia.vesti.objects.AbstractArticle;
import com.ixlelia.vesti.objects.CategoriesList;
import com.ixlelia.vesti.objects.Category;
import com.ixlelia.vesti.objects.Index;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

public class VerticalSlidesFragment extends Fragment implements View.OnClickListener {

    private LinearLayout mContainer;
    private ArrayList<AbstractArticle> mArticles;
    private OnArticleSelectedListener mListener;
    /**
     * Starts as the first article, or the saved one on restore, and is changed afterwards only by
     * onClick.
     */
    private AbstractArticle mSelectedArticle;
    private RefreshObserver mReceiver = new RefreshObserver();

    public void setOnArticleSelectedListener(OnArticleSelectedListener listener) {
        mListener = listener;
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(mReceiver);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        loadArticles();

        ScrollView scrollView = new ScrollView(getActivity());
        mContainer = new LinearLayout(getActivity());
    	// Registered each time the view is created and unregistered in onDestroyView.
    	getActivity().registerReceiver(mReceiver, new IntentFilter(NewsLoader.ACTION_UPDATED));

        mContainer.setGravity(Gravity.LEFT);
        mContainer.setOrientation(LinearLayout.VERTICAL);

        // Non-null saved state wins even if it holds no article, in which case the selection is
        // null. With an empty list and no saved state, the selection is also null.
        try {
            if (savedInstanceState == null
                    && mArticles.size() > 0) {
                mSelectedArticle = mArticles.get(0);
            }
            else if (savedInstanceState != null) {
                mSelectedArticle = savedInstanceState.getParcelable("article");
            }
            else mSelectedArticle = null;
        }
        catch (NullPointerException e)
        {

        }

        scrollView.addView(mContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // mContainer must exist before this call, because drawArticles clears and refills it.
        drawArticles();

        return scrollView;
    }

    private void loadArticles() {
        mArticles = AbstractArticle.getArticles(getActivity());
    }

    public void drawArticles() {
    	// Clearing first lets the refresh receiver call this again without duplicating rows.
    	mContainer.removeAllViews();

        // -1 forces a header for the first article unless that article's category ID is -1.
        int currentCategory = -1;
        int i = 0;
        while (i < mArticles.size()) {
            try {
                Category category = mArticles.get(i).getCategory(getActivity());
                if (category.getID() == CategoriesList.CATEGORY_MAIN) // category 1 is shown under category 5
                {
                	category = ((VestiApplication)getActivity().getApplication()).getCategoriesList().getCategoryById(CategoriesList.CATEGORY_COMMON);
                }
                // A header is added only when the category changes, so a category that reappears
                // later gets a second header. For example, categories [2, 2, 3, 2] give headers 2,
                // 3 and 2, each with its own row.
                if (category.getID() != currentCategory) {
                    currentCategory = category.getID();
                    TextView label = new TextView(getActivity());
                    label.setTextColor(Color.BLACK);
                    label.setPadding(5, 5, 5, 5);
                    label.setText(category.getTitle());
                    label.setBackgroundColor(category.getColor());

                    mContainer.addView(label, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                HorizontalScrollView scroll = new HorizontalScrollView(getActivity());
                LinearLayout row = new LinearLayout(getActivity());
                row.setPadding(0, 2, 0, 2);
                row.setOrientation(LinearLayout.HORIZONTAL);
                // Takes every following article of the current category, counting category 1
                // articles as category 5 to match the header mapping above. Apart from a failed
                // category lookup, this is the only place i advances.
                while (i < mArticles.size() && (mArticles.get(i).getCategory(getActivity()).getID() == currentCategory || (mArticles.get(i).getCategory(getActivity()).getID() == CategoriesList.CATEGORY_MAIN && currentCategory == CategoriesList.CATEGORY_COMMON))) {
                    LinearLayout view = getView(i);
                    // Each slide is 150dp wide, converted to pixels, so it is 300px at density 2.
                    row.addView(view, new ViewGroup.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics()), ViewGroup.LayoutParams.WRAP_CONTENT));
                    i++;
                }
                scroll.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                mContainer.addView(scroll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } catch (XmlPullParserException e1) {
                e1.printStackTrace();
                i++; // the article whose category fails is skipped
            } catch (IOException e1) {
                e1.printStackTrace();
                i++;
            }
        }
    }

	@SuppressWarnings("deprecation")
	private LinearLayout getView(int position) {
        LinearLayout view = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.slide, null, false);
        // An Index shows a drawable resource. Other articles show the cached file for their
        // thumbnail ID, not their image ID.
        if (mArticles.get(position) instanceof Index) {
            ((ImageView)view.findViewById(R.id.article_icon)).setImageResource(mArticles.get(position).getImageID());
        } else
        {
            ((ImageView)(view.findViewById(R.id.article_icon))).setImageURI(Uri.parse(TableImages.getImageFile(mArticles.get(position).getThumbnailID()).toString()));
        }
        ((TextView)view.findViewById(R.id.title_text)).setText(mArticles.get(position).getTitle());
        // getYear counts from 1900, so a date in 1970 or earlier leaves the date text unset.
        if (mArticles.get(position).getDate().getYear() > 70)
        {
        	((TextView)view.findViewById(R.id.date)).setText(new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault()).format(mArticles.get(position).getDate()));
        }
        try {
            ((LinearLayout)view.findViewById(R.id.title_tag_color)).setBackgroundColor(mArticles.get(position).getCategory(getActivity()).getColor());
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    	view.setTag(mArticles.get(position));
    	// Compared with equals, so a restored or reloaded copy of the selected article is
    	// highlighted too.
    	if (mArticles.get(position).equals(mSelectedArticle))
    	{
        	try {
        		view.setBackgroundColor(mSelectedArticle.getCategory(getActivity()).getColor());
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	else
    	{
    	    // Black marks an unselected slide, and onClick resets slides to the same colour.
    	    view.setBackgroundColor(Color.BLACK);
    	}
    	view.setOnClickListener(this);

        return view;
    }
    
    public AbstractArticle getSelectedArticle() {
    	return mSelectedArticle;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	outState.putParcelable("article", mSelectedArticle);
    }
    
	@Override
    public void onClick(View v) {
    	// Looks up each article's slide by tag, which findViewWithTag matches with equals. The
    	// tapped slide gets its category colour, and every other drawn slide is reset to black.
    	for (int i = 0; i < mArticles.size(); i++)
    	{
    	    View view = mContainer.findViewWithTag(mArticles.get(i));
    		if (view == v)
    		{
                try {
                    mContainer.findViewWithTag(mArticles.get(i)).setBackgroundColor(mArticles.get(i).getCategory(getActivity()).getColor());
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mSelectedArticle = mArticles.get(i);
                // The selection is stored before the listener is told, so getSelectedArticle
                // already returns it during the callback.
                if (mListener != null) mListener.onArticleSelected(mSelectedArticle);
    		}
    		else if (view != null){
    			mContainer.findViewWithTag(mArticles.get(i)).setBackgroundColor(Color.BLACK);
    		}
    	}
    }

	/**
	 * Selects an article by clicking its slide. Nothing happens if no equal article is drawn, and
	 * each equal entry in the list triggers a click of its own.
	 */
	public void selectArticle(AbstractArticle selectedAbstractArticle) {
		for (int i = 0; i < mArticles.size(); i++)
		{
			if (mArticles.get(i).equals(selectedAbstractArticle))
			{
				if (mContainer.findViewWithTag(selectedAbstractArticle) != null) mContainer.findViewWithTag(selectedAbstractArticle).performClick();
			}
		}
		
	}
	
	/**
	 * Runs only while registered, between onCreateView and onDestroyView.
	 */
	private class RefreshObserver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (NewsLoader.ACTION_UPDATED.equals(intent.getAction()))
			{
				// Reloads and rebuilds the whole list. mSelectedArticle is kept as it was and
				// highlights the reloaded article equal to it.
				loadArticles();
				drawArticles();
			}
		}
	}
}
