/*
 * Main screen that lays out either a slides layout or a list layout, chosen by a saved view-type
 * preference, and registers itself as listener on whichever slides, vertical slides and categories
 * fragments that layout contains. Selecting an article either swaps a text fragment into
 * fragment_container, when the layout has one, or starts ArticleActivity. Activating an article
 * highlights its category, and selecting a category scrolls the slides fragment to it. The
 * selected article is saved under the "article" key and handed back to the slides fragment after
 * recreation. The static NeedAdvert flag, also cleared by the other screens, decides whether
 * onStart shows a banner, and the static instance lets fullscreen() reach this screen's window.
 */
package com.ixlelia.vesti;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.text.TextUtils;
import android.view.WindowManager;

import com.ixlelia.vesti.activity.ArticleActivity;
import com.ixlelia.vesti.activity.VideoActivity;
import com.ixlelia.vesti.api.RunStatistics;
import com.ixlelia.vesti.fragment.CategoriesFragment;
import com.ixlelia.vesti.fragment.HorizontalSlidesFragment;
import com.ixlelia.vesti.fragment.InfoFragment;
import com.ixlelia.vesti.fragment.ProgressFragment;
import com.ixlelia.vesti.fragment.SlidesFragment;
import com.ixlelia.vesti.fragment.VerticalSlidesFragment;
import com.ixlelia.vesti.listeners.OnArticleActivatedListener;
import com.ixlelia.vesti.listeners.OnArticleSelectedListener;
import com.ixlelia.vesti.listeners.OnCategorySelectedListener;
import com.ixlelia.vesti.objects.AbstractArticle;
import com.ixlelia.vesti.objects.Category;
import com.ixlelia.vesti.utils.Constants;
import com.google.analytics.tracking.android.EasyTracker;
import com.ivengo.adv.AdvView;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/** Главная активность
 */
public class MainActivity extends AppCompatActivity implements OnArticleSelectedListener, OnArticleActivatedListener, OnCategorySelectedListener {

    /* Нужно ли инициализировать рекламу */
    public static boolean NeedAdvert = true;

    /* Номер активной новости */
    // TODO не самое лучшее решение
    public static int selectedPosition = 0;
    /**
     * refActivity resets this together with selectedPosition, to 1 rather than 0.
     */
    public static int selectedCategory = 1;

    public AbstractArticle activeArticle = null;
    /**
     * Set in onCreate from the slides fragment that is present; if both kinds were present the
     * vertical one, assigned second, would win. It is used only there to decide whether to show
     * the article text at once.
     */
    public AbstractArticle selectedArticle = null;

    /**
     * Set to the newest MainActivity in onCreate; fullscreen() acts on it, so onCreate must have
     * run before fullscreen is called.
     */
    private static AppCompatActivity instance;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Набиваем счетчик запусков
        new RunStatistics(this).execute();

        EasyTracker.getInstance().activityStart(this);
        instance = this;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // View type 0, which is also the default when nothing is stored, picks the main layout;
        // any other value picks main_list, and the toggle_view item flips the value between 0 and
        // 1.
        if(prefs.getInt(Constants.PREFERENCES_VIEW_TYPE, 0) == 0)
            setContentView( R.layout.main );
        else
            setContentView( R.layout.main_list );

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(false);
        bar.setDisplayShowTitleEnabled(false);

        // Which fragments exist depends on the layout chosen above, so every lookup below is
        // checked for null and for type.
        Fragment slidesFragment = getSupportFragmentManager().findFragmentById( R.id.slides_fragment );

        // Horizontal slides get only the selection listener and take back the saved article; other
        // SlidesFragment instances get both the selection and the activation listener.
        if( slidesFragment != null && slidesFragment instanceof HorizontalSlidesFragment ) {
            ( (HorizontalSlidesFragment) slidesFragment ).setListener( this );

            //Restore state
            if(savedInstanceState != null){
                // The key matches the one written in onSaveInstanceState.
                AbstractArticle article = savedInstanceState.getParcelable("article");
                if(article != null)
                    ( (HorizontalSlidesFragment) slidesFragment ).selectArticle(article);
            }

            // Запоминаем позицию
            selectedArticle = ( (HorizontalSlidesFragment) slidesFragment ).getSelectedArticle();
        }
        else if( slidesFragment != null && slidesFragment instanceof SlidesFragment ){
            ( (SlidesFragment) slidesFragment ).setListener( this );
            ( (SlidesFragment) slidesFragment ).setOnArticleActivatedListener( this );
        }

        Fragment verticalSlidesFragment = getSupportFragmentManager().findFragmentById( R.id.vertical_slides_fragment );

        if(verticalSlidesFragment != null && verticalSlidesFragment instanceof VerticalSlidesFragment){
            ( (VerticalSlidesFragment) verticalSlidesFragment ).setOnArticleSelectedListener( this );

            //Restore state
            if(savedInstanceState != null){
                AbstractArticle article = savedInstanceState.getParcelable("article");
                if(article != null)
                    ( (VerticalSlidesFragment) verticalSlidesFragment ).selectArticle(article);
            }

            // Запоминаем позицию
            selectedArticle = ( (VerticalSlidesFragment) verticalSlidesFragment ).getSelectedArticle();
        }

        // Не можем проверить, есть ли фрагмент с текстом, ибо он может быть еще не добавлен.
        if(findViewById(R.id.fragment_container) != null && selectedArticle != null && savedInstanceState == null){
            // fragment_container exists only in some layouts. When it does, the selected article
            // is shown next to the list straight away. A recreated screen shows it through the
            // restored selection above instead.
            Fragment fragment = selectedArticle.getFragment();

            // Установка параметров
            Bundle args = fragment.getArguments();

            // The fragment from getFragment() may come without arguments, so a new Bundle is made
            // before show_buttons is set.
            if(args == null)
                args = new Bundle();

            args.putBoolean("show_buttons", true);

            fragment.setArguments(args);

            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            // The "text" tag lets onArticleSelected find and remove this fragment when another
            // article is picked.
            trans.add(R.id.fragment_container, fragment, "text");
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            trans.commit();
        }

        Fragment categoriesFragment = getSupportFragmentManager().findFragmentById(R.id.categories_fragment);
        if(categoriesFragment != null && categoriesFragment instanceof CategoriesFragment)
            ((CategoriesFragment) categoriesFragment).setOnCategorySelectedListener(this);

        // If the news table has no first row, the same loading dialog as the refresh item is
        // opened.
        Cursor c = getContentResolver().query(Uri.parse("content://com.ixlelia.vesti.Provider/news"), null, null, null, null);
        if (!c.moveToNext()) {
            showDialog();
        }
        c.close();

        // Set here so that the onStart which follows onCreate shows the banner even if another
        // screen cleared the flag.
        NeedAdvert = true;
    }

    /** Сбрасываем позицию активной новости */
    public static void refActivity() {
        selectedPosition = 0;
        selectedCategory = 1;
    }

    public static void restartActivity() {
    }

    /** Переключаем полноэкранный режим
     *
     * @param goFullScreen true, если нужен полноэкранный режим
     */
    public static void fullscreen(boolean goFullScreen) {
        // Turning on sets FLAG_FULLSCREEN, drops FLAG_FORCE_NOT_FULLSCREEN and hides the action
        // bar; turning off clears FLAG_FULLSCREEN and shows the bar again.
        if (goFullScreen) {
            instance.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            instance.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            instance.getSupportActionBar().hide();
        } else {
            instance.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            instance.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            instance.getSupportActionBar().show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The banner shows only while the flag is true, and the flag is then cleared, so it shows
        // once per create or return. When this screen opens ArticleActivity or VideoActivity, its
        // onPause sets the flag before the new screen's onCreate clears it, so coming back shows
        // no banner.
        if(NeedAdvert){
            AdvView adv = AdvView.create(this, "aczo1yo1uc9s");
            adv.showBanner();
        }

        NeedAdvert = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        NeedAdvert = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // If both slides fragments were present, the vertical one's article would overwrite the
        // horizontal one's, since both use the same key.
        super.onSaveInstanceState(outState);
        // Не можем без этого, ибо может произойти поворот экрана и тому подобное
        Fragment slidesFragment = getSupportFragmentManager().findFragmentById(R.id.slides_fragment);
        if(slidesFragment != null && slidesFragment instanceof HorizontalSlidesFragment)
            outState.putParcelable("article", ((HorizontalSlidesFragment) slidesFragment).getSelectedArticle());

        Fragment verticalSlidesFragment = getSupportFragmentManager().findFragmentById(R.id.vertical_slides_fragment);
        if(verticalSlidesFragment != null && verticalSlidesFragment instanceof VerticalSlidesFragment)
            outState.putParcelable("article", ((VerticalSlidesFragment) verticalSlidesFragment).getSelectedArticle());
    }

    /*========================================== Create menu and buttons ========================================== */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // ставим правильное имя кнопки
        for(int i = 0; i < menu.size(); i++){
            // The toggle_view item gets ab_toggle_view_0 for view type 0 and ab_toggle_view_1 for
            // any other value.
            if(menu.getItem(i).getItemId() == R.id.toggle_view){
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                if(prefs.getInt(Constants.PREFERENCES_VIEW_TYPE, 0) == 0)
                    menu.getItem(i).setTitle(R.string.ab_toggle_view_0);
                else
                    menu.getItem(i).setTitle(R.string.ab_toggle_view_1);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        switch (item.getItemId()) {
            case R.id.refresh:
                showDialog();
                handled = true;
                break;

            case R.id.live:
                // The stream address comes from preferences, with the built-in default used when
                // no value is stored; a stored empty string makes the item do nothing.
                if(!TextUtils.isEmpty(prefs.getString(Constants.PREFERENCES_ONLINE_VIDEO_URL, "http://vgtrk-iph.cdnvideo.ru/r/smil:iph2.smil/playlist.m3u8")))
                    startActivity(new Intent(this, VideoActivity.class).setData(Uri.parse(prefs.getString(Constants.PREFERENCES_ONLINE_VIDEO_URL, "http://vgtrk-iph.cdnvideo.ru/r/smil:iph2.smil/playlist.m3u8"))));
                handled = true;
                break;

            case R.id.about:
                DialogFragment df = new InfoFragment();
                df.setCancelable(true);
                df.setHasOptionsMenu(true);
                df.show(getSupportFragmentManager(), "info");
                handled = true;
                break;

            case R.id.toggle_view:
                SharedPreferences.Editor editor = prefs.edit();
                // Flips 0 to 1 and any other value to 0, so a stored 1 becomes 0. commit() writes
                // synchronously, so the relaunched screen reads the new value in onCreate and
                // inflates the other layout, and finish() drops this instance.
                editor.putInt(Constants.PREFERENCES_VIEW_TYPE, ( prefs.getInt(Constants.PREFERENCES_VIEW_TYPE, 0) == 0 ? 1 : 0 ) );
                editor.commit();

                startActivity( new Intent(this, MainActivity.class) );

                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /* Показываем диалог загрузки статей */
    void showDialog() {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction, unless the dialog is already visible.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // A new loading dialog is shown only if none tagged "dialog" is there (a dialog fragment
        // has no view, so it is never "visible"), so repeated refreshes and a recreated screen do
        // not stack dialogs. It goes on the back stack so Back dismisses it.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev == null) {
            ft.addToBackStack(null);

            ProgressFragment loadingFragment = ProgressFragment.newInstance();
            // show(ft, tag) commits ft, so the transaction is used only when a dialog is actually
            // added.
            loadingFragment.show(ft, "dialog");
        }
    }

    /* Когда новость была выбрана - показываем её */
    @Override
    public void onArticleSelected(AbstractArticle article) {
        // Layouts with a text pane replace the shown text in place; the others pass the article as
        // a parcelable extra to ArticleActivity.
        if(findViewById(R.id.fragment_container) != null) {
            Fragment fragment = article.getFragment();

            // Установка параметров
            Bundle args = fragment.getArguments();

            if(args == null)
                args = new Bundle();

            args.putBoolean("show_buttons", true);

            fragment.setArguments(args);

            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

            // An existing "text" fragment is removed within the same transaction as the replace,
            // so both changes are committed together.
            if(getSupportFragmentManager().findFragmentByTag("text") != null)
                trans.remove(getSupportFragmentManager().findFragmentByTag("text"));

            trans.replace(R.id.fragment_container, fragment, "text");
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            trans.commit();

            // Выбираем категорию
            fragment = getSupportFragmentManager().findFragmentById(R.id.categories_fragment);
            // The article's category is highlighted as well. Parser or IO errors from getCategory
            // are only printed, and the category selection then stays as it was.
            if(fragment != null && fragment instanceof CategoriesFragment) {
                try {
                    ((CategoriesFragment) fragment).selectCategory(article.getCategory(this));
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        else{
            startActivity(new Intent(this, ArticleActivity.class).putExtra(ArticleActivity.EXTRA_ARTICLE, article));
        }

        NeedAdvert = false;
    }

    @Override
    public void onArticleActivated(AbstractArticle article) {
        // Выбираем категорию
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.categories_fragment);
        // Same category highlighting as in onArticleSelected, with the same handling of errors.
        if(fragment != null && fragment instanceof CategoriesFragment) {
            try {
                ((CategoriesFragment) fragment).selectCategory(article.getCategory(this));
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCategorySelected(Category category) {
        // When the layout has no slides_fragment, as with the vertical list, picking a category
        // has no effect here.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.slides_fragment);
        if(fragment != null && fragment instanceof HorizontalSlidesFragment)
            ((HorizontalSlidesFragment) fragment).scrollToCategory(category);
        else if(fragment != null && fragment instanceof SlidesFragment)
            ((SlidesFragment) fragment).scrollToCategory(category);
    }

}
