/*
 * Shows one article, taken from the launching intent, with an up button and a share action. On
 * creation it fixes the orientation on tablets from a stored preference, styles the action bar,
 * clears MainActivity.NeedAdvert and reports a page view to analytics. It then adds the article's
 * own fragment unless the fragment manager has restored one. Sharing uses the static title and
 * link from setShareTitleWithLink when that title is non-empty, and otherwise the article's own
 * title and share link.
 */
package com.ixlelia.vesti.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import android.view.Menu;
import android.view.MenuItem;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import com.ixlelia.vesti.MainActivity;
import com.ixlelia.vesti.R;
import com.ixlelia.vesti.objects.AbstractArticle;
import com.google.analytics.tracking.android.EasyTracker;

public class NewArticleActivity extends AppCompatActivity {

	/**
	 * Menu item ids checked in onOptionsItemSelected; any other id, including the up button,
	 * closes the activity.
	 */
	private final static int SHARE_MENU	= 1;
	private final static int VIDEO_MENU	= 2;
	private final static int PREV_ARTICLE_MENU	= 7;
	private final static int NEXT_ARTICLE_MENU	= 8;

	public static final String EXTRA_ARTICLE = "article";
	/**
	 * Static, so a title and link set by setShareTitleWithLink are kept for the whole process and
	 * used for later articles too; an empty title makes sharing use the article's own title and
	 * link.
	 */
	public static String SHARE_TITLE = "";
	public static String SHARE_LINK = "http://www.vesti.ru/";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		if (isTablet){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	        // The preference holds strings: "1" gives portrait, and anything else, including the
	        // default "2", gives landscape.
	        final String possibe_orit = preferences.getString("orientation", "2");
	        
	        if (possibe_orit.equals("1")){
	            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        } else {
	            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        }
		}
		this.setTheme(R.style.Theme_v2v);
		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_back3));
		actionbar.setLogo(R.drawable.ic_actionbar_logo2);
		setContentView(R.layout.article);
		MainActivity.NeedAdvert = false;
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment restored = fragmentManager.findFragmentById(R.id.article_fragment);
		// A new fragment is built on every creation, but it is only added when none was restored.
		Fragment fragment = getArticle().getNewFragment();
		FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
		EasyTracker.getInstance().activityStart(this);
		// The share link is used as the analytics page name, and the title only when there is no
		// link.
		if (getArticle().getShareLink() != null)
			EasyTracker.getTracker().sendView(getArticle().getShareLink());
		else
			EasyTracker.getTracker().sendView(getArticle().getTitle());
		
		// After a turn of the screen the fragment manager has already put the article back.
		if (restored == null)
			ft.add(R.id.article_fragment, fragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}
	
	public static void setShareTitleWithLink(String title, String link)
	{
		SHARE_TITLE = title;
		SHARE_LINK = link;
	}
	
	/**
	 * The article is read back from the intent on each call, so after saveArticle later calls see
	 * the replacement.
	 */
	public AbstractArticle getArticle() {
		return getIntent().getParcelableExtra(EXTRA_ARTICLE);
	}

	public void saveArticle(AbstractArticle new_article) {
		getIntent().putExtra(EXTRA_ARTICLE, new_article);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the menu even when the share item is not added.
        if (getArticle().isShareAvailable()) {
            MenuItem item = menu.add(0, SHARE_MENU, 0, "");
            item.setIcon(R.drawable.ind_share);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case VIDEO_MENU:
                try {
                    // Offers the video link as an mp4 through a chooser so the user picks the
                    // player.
                    Uri uri = Uri.parse(getArticle().getVideoLink());
                    Intent it = new Intent();   
                    it.setDataAndType(uri, "video/mp4");   
                    it.setAction(Intent.ACTION_VIEW);
                    startActivity(Intent.createChooser(it, getString(R.string.video_chooser)));
                } catch (ClassCastException e) {
                	
                }
                break;
            case SHARE_MENU:
				// With title "X" and link "L" the shared text is "X L via @vesti_news"; the same
				// format is used in both branches.
				if (SHARE_TITLE.length() == 0)
				{
					startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/*").putExtra(Intent.EXTRA_TEXT, getArticle().getTitle() + " "
							+ getArticle().getShareLink() + " via @vesti_news"), getString(R.string.ab_share)));
				}
				else
				{
					startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/*").putExtra(Intent.EXTRA_TEXT, SHARE_TITLE + " "
							+ SHARE_LINK + " via @vesti_news"), getString(R.string.ab_share)));
				}
                break;
            // Reached by the up button (home), so it closes the article and returns to the
            // previous screen.
            default:
				finish();
        	break;
        }
        return true;
    }

}
