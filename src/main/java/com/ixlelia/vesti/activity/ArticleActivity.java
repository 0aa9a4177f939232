/*
 * Shows one article on its own screen, used by MainActivity when its layout has no text pane. The
 * article arrives as a parcelable intent extra, its fragment is hosted in article_fragment, and a
 * view is reported to analytics. The action bar offers video and share actions only when the
 * article says they are available.
 */
package com.ixlelia.vesti.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.ixlelia.vesti.MainActivity;
import com.ixlelia.vesti.R;
import com.ixlelia.vesti.objects.AbstractArticle;
import com.google.analytics.tracking.android.EasyTracker;

public class ArticleActivity extends AppCompatActivity {

    /**
     * MainActivity puts the article under this key, and getArticle reads it back.
     */
    public static final String EXTRA_ARTICLE = "article";
    /**
     * Ids for the menu items added in code; both items use group 0 and order 0.
     */
    private static final int SHARE_MENU = 1;
    private static final int VIDEO_MENU = 2;

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.article);

        // Информер не нужен тут
        MainActivity.NeedAdvert = false;

        // A recreated screen keeps its restored article fragment.
        if (getSupportFragmentManager().findFragmentById(R.id.article_fragment) == null) {
            Fragment fragment = getArticle().getFragment();

            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.add(R.id.article_fragment, fragment);
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            trans.commit();
        }

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowTitleEnabled(false);

        // Для статистики
        EasyTracker.getInstance().activityStart(this);

        // The share link is used as the page name of the view, with the title as the fallback when
        // there is no link.
        if(getArticle().getShareLink() != null)
            EasyTracker.getTracker().sendView(getArticle().getShareLink());
        else
            EasyTracker.getTracker().sendView(getArticle().getTitle());
    }

    public AbstractArticle getArticle(){
        // Every caller here uses the result directly, so the launching intent must carry an
        // article under EXTRA_ARTICLE.
        return getIntent().getParcelableExtra(EXTRA_ARTICLE);
    }

    /**
     * Each item is added only when the article reports that feature; with neither available the
     * menu stays empty.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        if(getArticle().isVideoAvailable()) {
            MenuItem item = menu.add(0, VIDEO_MENU, 0, getString(R.string.ab_video) );
            item.setIcon( android.R.drawable.ic_menu_view );
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        if(getArticle().isShareAvailable()){
            MenuItem item = menu.add(0, SHARE_MENU, 0, getString(R.string.ab_share) );
            item.setIcon( android.R.drawable.ic_menu_share );
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case VIDEO_MENU:
                try {
                    // The video link is offered through a chooser to apps that handle video/mp4; a
                    // ClassCastException is swallowed, so the tap then does nothing.
                    String videoURL = getArticle().getVideoLink();
                    Uri videoURI = Uri.parse(videoURL);
                    Intent intentServer = new Intent();
                    intentServer.setDataAndType(videoURI, "video/mp4");
                    intentServer.setAction(android.content.Intent.ACTION_VIEW);
                    startActivity(Intent.createChooser(intentServer, getString(R.string.video_chooser)));
                } catch (ClassCastException e) { }

                break;

            case SHARE_MENU:
                // The shared text is the title, a space, the share link and a fixed suffix.
                startActivity(Intent.createChooser(
                            new Intent(android.content.Intent.ACTION_SEND)
                            .setType( "text/*" )
                            .putExtra( android.content.Intent.EXTRA_TEXT, getArticle().getTitle() + " " + getArticle().getShareLink() + " via @vesti_news" ),
                            getString(R.string.ab_share) ) );
                break;

            default:
                // Any other item, the Up arrow included, closes the screen, and true is returned
                // for every item.
                finish();
        }

        return true;
    }

}
