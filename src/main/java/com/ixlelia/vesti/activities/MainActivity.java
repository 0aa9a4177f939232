/*
 * Runs the app's main screen. A title-page fragment fills one container, and a navigation drawer
 * lists the sections held by the DataManager singleton. On tablets a details pane opens beside the
 * list, while phones open details in a separate activity. onCreate registers the activity with
 * DataManager and builds the layout through prepareToView. onStart fetches the ad config while the
 * app-start flag is set, and that config drives a Yandex fullscreen interstitial with a my.target
 * fallback. The flags showedDetails, withDetailsTablet and isPreferenceShowed record which panel
 * is open and decide what back presses, drawer clicks and menu actions close before anything else
 * happens.
 */
package com.ixlelia.vesti.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.fragment.app.FragmentTransaction;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixlelia.moscow24.base.HttpGetServiceAsync;
import com.ixlelia.moscow24.base.HttpServiceListener;
import com.ixlelia.moscow24.vast.VASTPlayerActivity;
import com.ixlelia.vesti.DataManager;
import com.ixlelia.vesti.R;
import com.ixlelia.vesti.Utils.Utils;
import com.ixlelia.vesti.VestiApplication;
import com.ixlelia.vesti.VestiPreferences;
import com.ixlelia.vesti.customViews.ActionBarView;
import com.ixlelia.vesti.fragments.DetailsFragment;
import com.ixlelia.vesti.fragments.MarketFragment;
import com.ixlelia.vesti.fragments.PrefFragment;
import com.ixlelia.vesti.fragments.TitlePageFragment;
import com.ixlelia.vesti.interfaces.DownloadOnAirDelegate;
import com.ixlelia.vesti.items.Item;
import com.ixlelia.vesti.items.MarketItem;
import com.ixlelia.vesti.items.NewsItem;
import com.my.target.ads.InterstitialAd;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;
import com.yandex.mobile.ads.InterstitialEventListener;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements DownloadOnAirDelegate {

    /**
     * Replaced by a new instance on every prepareToView call, and the same reference is stored in
     * DataManager.titlePageFragment.
     */
    public TitlePageFragment titlePageFragment;
    DataManager dataManager;
    DetailsFragment details;
    /**
     * Index into dataManager.mScreenTitles, read when restoring the action bar title after
     * settings close and when passing the section name to DetailsActivity; defaults to 0.
     */
    public int currentPart;
    /**
     * Recomputed from the current layout on each prepareToView and showDetails call: true only
     * when a view with id detailsTabletFragmentContainer exists.
     */
    public boolean withDetails = true;
    /**
     * True while the tablet details pane is open; showDetails sets it, closeDetails clears it, and
     * onBackPressed and onConfigurationChanged read it.
     */
    public boolean withDetailsTablet = false;
    /**
     * Set by every showDetails(Item) call, even one with a null item; cleared by closeDetails.
     */
    boolean showedDetails = false;
    /**
     * True only while PrefFragment replaces the title fragment inline on tablets; back, drawer
     * clicks and the home button close settings first when it is set.
     */
    boolean isPreferenceShowed = false;
    /**
     * prepareToView writes fontScale through this field, while onCreate sets sharedPreferences
     * through a local variable holding the same singleton.
     */
    VestiPreferences prefs = VestiPreferences.getInstance();

    ActionBarView actionBarView;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Item last passed to showDetails(Item); closeDetails resets it to null.
     */
    Item _itemForShow;
    MarketItem _marketItemForShow;

    /**
     * Request code for PrefActivity, matched again in onActivityResult.
     */
    final int REQUEST_CODE_DID_CHANGED = 1;

    private InterstitialAd adMailFullscreen;
    private com.yandex.mobile.ads.InterstitialAd adYandexFullscreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity registers itself in the singleton before any view is built, so code holding
        // only DataManager can reach it.
        dataManager = DataManager.getInstance();
        dataManager.mainActivity = this;
        // Read from the large-screen resources, as NewArticleActivity does; the layouts below follow it.
        dataManager.isTablet = getResources().getBoolean(R.bool.isTablet);
        VestiPreferences prefs = VestiPreferences.getInstance();
        // Preferences are attached to the singleton before prepareToView runs.
        prefs.sharedPreferences = getSharedPreferences(VestiPreferences.VESTI_PREFERENCES, MODE_PRIVATE);

        // The custom action bar view is built on every create, also when restoring from saved state.
        actionBarView = new ActionBarView(this,
                dataManager.mScreenTitles[0], null, null);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(actionBarView);
        // Must run in onCreate: it creates mDrawerToggle, which onPostCreate syncs right after.
        prepareToView();
        // Recorded after the layout is set; showDetails and onConfigurationChanged use it to
        // choose the title container weight.
        dataManager.isPortrait = Utils.isPortrait(this);
        Log.d("MainActivity", "MainActivity "+dataManager.isTablet);
        // Does nothing unless an ad config is already stored and the app-start flag is still set.
        createYandexFullscreen();
    }

    public void reloadTitleFragment() {
        if(isPreferenceShowed)
            closePreference();
        if(showedDetails)
            closeDetails();
        this.prepareToView();
    }

    @Override
    protected void onResume() {
        // On phones a pending scroll position (any value other than -1) is discarded each time the
        // screen resumes; tablets keep it.
        super.onResume();
        if (!dataManager.isTablet)
            if (DataManager.getInstance().positionToScroll != -1)
            {
                DataManager.getInstance().positionToScroll = -1;
            }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if(this.dataManager == null) {
            this.dataManager = DataManager.getInstance();
        }

        //getting ads info and on-air URL
        if(this.dataManager.isAppInitRun && this.dataManager.jsonAds == null) {
            // A successful response is parsed into the singleton and immediately starts the Yandex
            // interstitial. A parse failure or a failed request leaves jsonAds null with the start
            // flag still set, so the next onStart requests the config again.
            HttpGetServiceAsync async = new HttpGetServiceAsync(new HttpServiceListener() {
                @Override
                public void httpServicePreExecute() {}

                @Override
                public void httpServiceOnResponseSuccess(String responseData) {

                    if(responseData != null) {
                        try {
                            MainActivity.this.dataManager.jsonAds = new JSONObject(responseData);
                            //create fullscreen ad only when we get proper data
                            Log.d("dataManager.jsonAds", "dataManager.jsonAds "+dataManager.jsonAds);
                            createYandexFullscreen();
                        } catch (JSONException e) {
                            Log.e("Error", e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void httpServiceOnResponseFailure() {}
            });
            async.execute(DataManager.VESTI_ADS_URL);

            //preparing on-air URL
            this.dataManager.getOnAirData();
        }

        // With no feed yet the screen loads it; reloadNews then redraws the list.
        if (this.dataManager.data == null) {
            this.dataManager.loadFeed();
        }
    }

    /**
     * Example: a config of {"yandex":{"fullscreen_block_id":"B"}} builds an interstitial for block
     * B. Once it loads, the start flag is cleared and the ad is shown; if loading fails, control
     * passes to createMailFullscreen. When the "yandex" object is missing or its id is empty, no
     * ad is built and the flag stays set.
     */
    private void createYandexFullscreen() {
        if (dataManager.isAppInitRun && (dataManager.jsonAds != null)) {
            Log.d("createYandexFullscreen", "createYandexFullscreen");

            String fullscreenBlockID = "";
            if(dataManager.jsonAds.optJSONObject("yandex") != null) {
                fullscreenBlockID = dataManager.jsonAds.optJSONObject("yandex").optString("fullscreen_block_id");
            }

            // optString yields an empty string for a missing key, so an empty id means no Yandex
            // block is configured.
            if(fullscreenBlockID != null && !fullscreenBlockID.equals("")) {
                adYandexFullscreen = new com.yandex.mobile.ads.InterstitialAd(this);
                adYandexFullscreen.setBlockId(fullscreenBlockID);
                AdRequest adRequest = new AdRequest.Builder().build();// Создание объекта запроса рекламы.
                adYandexFullscreen.setInterstitialEventListener(new InterstitialEventListener.SimpleInterstitialEventListener() {
                    @Override
                    public void onInterstitialLoaded() {
                        // Cleared before showing, so no later onStart fetches the config again and
                        // no recreated activity starts a second ad.
                        dataManager.isAppInitRun = false;
                        adYandexFullscreen.show();
                    }

                    @Override
                    public void onInterstitialFailedToLoad(AdRequestError error) {
                        createMailFullscreen();
                    }
                });
                adYandexFullscreen.loadAd(adRequest);
            }
        }

    }

    /**
     * Fallback used only when the Yandex interstitial fails to load. It reads "mailru" →
     * "fullscreen" from the same config and parses it as an integer slot id, so a value such as
     * "4521" becomes slot 4521.
     */
    private void createMailFullscreen() {
        if (dataManager.isAppInitRun && (dataManager.jsonAds != null)) {
            Log.d("createMailFullscreen", "createMailFullscreen");

            // The flag is cleared before the ad is built, so this fallback runs only once and
            // later onStart calls stop fetching the ad config. The Yandex path clears it once its
            // ad has loaded.
            dataManager.isAppInitRun = false;

            String fullscreenURL = "";
            if(dataManager.jsonAds.optJSONObject("mailru") != null) {
                fullscreenURL = dataManager.jsonAds.optJSONObject("mailru").optString("fullscreen");
            }

            if(fullscreenURL != null && !fullscreenURL.equals("")) {
                try {
                    adMailFullscreen = new InterstitialAd(Integer.parseInt(fullscreenURL), this);
                    Log.d("fullscreenURL", fullscreenURL);
                    Log.d("adMailFullscreen", adMailFullscreen.toString());
                    adMailFullscreen.setListener(new InterstitialAd.InterstitialAdListener() {
                        @Override public void onLoad(InterstitialAd inter) {
                            Log.d("MainActivity", "InterstitialAd -> onLoad");

                            // Shown as soon as it loads; the other listener callbacks only log or
                            // do nothing.
                            inter.show(); // вызываем показ баннера
                        }
                        @Override public void onNoAd(String reason, InterstitialAd inter) { Log.d("MainActivity", "InterstitialAd -> onNoAd: " + reason); }
                        @Override public void onClick(InterstitialAd inter) { }
                        @Override public void onVideoCompleted(InterstitialAd inter) { }
                        @Override public void onDisplay(InterstitialAd inter) { Log.d("MainActivity", "InterstitialAd -> onDisplay"); }
                        @Override public void onDismiss(InterstitialAd inter) { }

                    });
                    adMailFullscreen.load();
                }
                catch (android.content.ActivityNotFoundException ex) {
                    Log.d("MainActivity", "ActivityNotFoundException caught");
                }
            }
        }
        else
        {
            Log.d("MainActivity", "dataManager.jsonAds = NULL");
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the drawer indicator in line with the drawer's open or closed state after any
        // state restore; it depends on prepareToView having created the toggle during onCreate.
        mDrawerToggle.syncState();
    }

    /**
     * Undoes the tablet details layout. It clears the details flags and item, hides the details
     * container, and slides the title container back in. It then gives that container MATCH_PARENT
     * width with weight 0 so it fills the row again. The layout must contain both containers.
     */
    void closeDetails() {
        showedDetails = false;
        withDetailsTablet = false;
        _itemForShow = null;

        //прячем детали и растягиваем title-fragment на весь экран
        View fragmentContainer = findViewById(R.id.titlesFragmentContainer);
        View detailsContainer = findViewById(R.id.detailsTabletFragmentContainer);
        detailsContainer.setVisibility(View.INVISIBLE);
        final Animation animationIn;
        animationIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        fragmentContainer.clearAnimation();
        fragmentContainer.startAnimation(animationIn);

        fragmentContainer.setVisibility(View.VISIBLE);
        fragmentContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0));

        // Rebuilds the title pager after its container has been resized, and the menu is
        // invalidated so onPrepareOptionsMenu runs for the new state.
        reloadTitleFragmentOnPrefsClose();
        this.invalidateOptionsMenu();

    }

    public void reloadTitleFragmentOnPrefsClose()
    {
        // Only reloads the pager; it is also the handler for a RESULT_OK return from PrefActivity.
        titlePageFragment.reloadViewPager();
    }

    /**
     * Opens DetailsActivity with only a "position" extra; none of this activity's panel flags
     * change.
     */
    public void showDetails(int position)
    {
        Log.d("showDetails", "without");
        Intent intent = new Intent(this, DetailsActivity.class);

        intent.putExtra("position", position);
        startActivity(intent);

    }

    /**
     * Same as the position variant, but the item is identified by an "id" extra.
     */
    public void showDetails(String id)
    {
        Log.d("showDetails", "without");
        Intent intent = new Intent(this, DetailsActivity.class);

        intent.putExtra("id", id);
        startActivity(intent);

    }


    /**
     * Picks one of three paths. On a tablet, details open in the side pane. On a phone whose
     * layout has the details container, that container's fragment is committed again. Otherwise
     * DetailsActivity starts. A null item only sets showedDetails and does nothing else.
     */
    public void showDetails(Item itemForShow) {

        Log.d("MainActivity", "showDetails");
        showedDetails = true;

        _itemForShow = itemForShow;

        // Checked on each call because prepareToView may have swapped the content view since the
        // last one.
        withDetails = findViewById(R.id.detailsTabletFragmentContainer) != null;

        if (_itemForShow != null) {
            if (dataManager.isTablet) {
                // Only the first open narrows the title container. Its weight becomes 4 in
                // portrait and 2 in landscape, alongside the now visible details container.
                if (!withDetailsTablet) {
                    withDetailsTablet = true;

                        //делаем визуально title-fragment уже и показываем контейнер деталей
                        View fragmentContainer = findViewById(R.id.titlesFragmentContainer);
                        final Animation animationIn;
                        animationIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
                        fragmentContainer.clearAnimation();
                        fragmentContainer.startAnimation(animationIn);
                        fragmentContainer.setVisibility(View.VISIBLE);

                        findViewById(R.id.detailsTabletFragmentContainer).setVisibility(View.VISIBLE);

                        if (dataManager.isPortrait)
                        {
                            fragmentContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 4));
                        }
                        else
                        {
                            fragmentContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 2));
                        }
                    titlePageFragment.reloadViewPager();
                    }

                Log.d("MainActivity", "showDetails for Tablet");
                details = (DetailsFragment) getSupportFragmentManager().findFragmentById(R.id.detailsTabletFragmentContainer);
                // The exact class is compared, so only a plain NewsItem gets a DetailsFragment;
                // every other item is cast to MarketItem and shown in a MarketFragment.
                if (itemForShow.getClass() == NewsItem.class) {
                    details = DetailsFragment.NewInstance((NewsItem)itemForShow, this, 0);
                }
                else {
                    details = MarketFragment.NewInstance((MarketItem)itemForShow);
                }
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.detailsTabletFragmentContainer, details);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // commitAllowingStateLoss lets the pane change even after the activity's state has
                // been saved, at the cost of this change not being restored.
                fragmentTransaction.commitAllowingStateLoss();
                this.invalidateOptionsMenu();
            } else {
                    if (withDetails) {
                        Log.d("showDetails", "with");
                        details = (DetailsFragment) getSupportFragmentManager().findFragmentById(R.id.detailsTabletFragmentContainer);
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.detailsTabletFragmentContainer, details);
                        fragmentTransaction.commitAllowingStateLoss();

                    } else {
                        Log.d("showDetails", "without");
                        Intent intent = new Intent(this, DetailsActivity.class);

                        // Market items also carry their market key and date; every item travels as
                        // its toString form, together with the title of section currentPart.
                        if (itemForShow.getClass() == NewsItem.class) {
                            intent.putExtra("isMarket", false);
                        }
                        else {
                            intent.putExtra("isMarket", true);
                            MarketItem marketItemForShow = (MarketItem)itemForShow;
                            intent.putExtra("marketKey", marketItemForShow.marketKey);
                            intent.putExtra("marketDate", marketItemForShow.itemDate);

                        }
                        intent.putExtra("newsItemString", itemForShow.toString());
                        intent.putExtra("current_part", dataManager.mScreenTitles[currentPart]);
                        startActivity(intent);
                    }
            }

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.d("MainActivity", "onPrepareOptionsMenu");

        // The on-air video action is removed below API 14.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            menu.removeItem(R.id.play_video);
        }

        if (!showedDetails) {
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        Log.d("MainActivity", "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds a plain-text share intent from the current details fragment's share string, so
     * details must have been set by showDetails first.
     */
    private Intent getDefaultIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String msg = details.getStringForShare();
        Log.e("msg", msg);
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        return intent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle handles the home button. If settings are open they are closed as well
        // and false is returned; otherwise true marks the press as handled.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            if (isPreferenceShowed) {
                closePreference();
                Log.d("MainActivity", "mDrawer ret false");

                return false;
            } else {
                Log.d("MainActivity", "mDrawer ret true");

                return true;
            }

        } else {
            // Handle action bar item clicks here.
            int id = item.getItemId();
            if (id == R.id.play_video)
            {
                // Uses the on-air URL cached in DataManager; openOnAir ignores it while it is null
                // or empty.
                openOnAir(dataManager.onAirURL);
            }
            // The options item toggles settings: it opens them when hidden and closes them when
            // shown.
            if (id == R.id.action_options) {
                if (!isPreferenceShowed) {
                    showPreference();
                } else {
                    closePreference();
                }

            }

            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called only for configuration changes the activity handles itself. The drawer toggle is
     * updated, the orientation is re-read, and if the tablet details pane is open the same 4
     * (portrait) or 2 (landscape) weight is applied again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("MainActivity", "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
        dataManager.isPortrait = Utils.isPortrait(this);

        if (withDetailsTablet) {

            View fragmentContainer = findViewById(R.id.titlesFragmentContainer);

            if (dataManager.isPortrait) {
                fragmentContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 4));
            } else {
                fragmentContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 2));
            }
        }
    }

    /**
     * Builds the whole screen. It creates a fresh title fragment, sets the phone or tablet content
     * view, and locks phones to portrait. On tablets it stores the display's scaledDensity as the
     * font scale instead. It then wires the action bar, drawer list and drawer toggle.
     */
    private void prepareToView() {
        Log.d("MainActivity", "prepareToView");
        titlePageFragment = TitlePageFragment.newInstance(this);
        dataManager.titlePageFragment = titlePageFragment;
        setContentViewForDifferentSize();
        if (!dataManager.isTablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            prefs.fontScale = this.getResources().getDisplayMetrics().scaledDensity;

        try {
            // Uses a plain commit, unlike the other transactions here, so it expects to run before
            // state is saved.
            getSupportFragmentManager().beginTransaction().replace(R.id.titlesFragmentContainer, titlePageFragment).commit();


            ActionBar bar = getSupportActionBar();
            bar.setHomeAsUpIndicator(R.drawable.ic_action_menu);

            withDetails = findViewById(R.id.detailsTabletFragmentContainer) != null;

            // A NullPointerException anywhere in this setup is logged, and the remaining setup
            // steps are skipped.
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
            mDrawerList = (ListView) findViewById(R.id.left_drawer);

            // The drawer list is filled only when section titles exist; its positions are the
            // indices selectItem uses in mScreenTitles and mPartsArray.
            if (dataManager.mScreenTitles != null) {
                // set up the drawer's list view with items and click listener
                mDrawerList.setAdapter(new ArrayAdapter<String>(this,
                        R.layout.drawer_list_item, dataManager.mScreenTitles));
                mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            mDrawerToggle = new ActionBarDrawerToggle(
                    this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
                @Override
                public void onDrawerClosed(View view) {
                    // Opening or closing the drawer re-runs onPrepareOptionsMenu.
                    MainActivity.this.supportInvalidateOptionsMenu();
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    MainActivity.this.supportInvalidateOptionsMenu();
                }
            };
            mDrawerToggle.syncState();
            mDrawerToggle.setDrawerIndicatorEnabled(true);


            mDrawerLayout.setDrawerListener(mDrawerToggle);

        } catch (NullPointerException e) {

            Log.d("MainActivity", "NullPointerException caught");
        }
        this.invalidateOptionsMenu();
    }

    private void setContentViewForDifferentSize() {
        // The layout follows isTablet, and later code probes the chosen layout with findViewById
        // rather than re-checking the flag.
        if (dataManager.isTablet)
        {
            setContentView(R.layout.activity_main_tablet);
        }
        else
        {
            setContentView(R.layout.activity_main);
        }
    }



    @Override
    public void onBackPressed() {
        if (isPreferenceShowed)
        {
            closePreference();

        }
        else
        {
            if (dataManager.isTablet )
            {
                if (withDetailsTablet)
                    closeDetails();
                else
                    super.onBackPressed();
            }
            else
                super.onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * On tablets an open details pane is closed first, so the new section starts at full width.
     * The title and rubric are then updated, the fragment switches section, and the drawer closes.
     */
    private void selectItem(int position) {

        Log.d("position", " "+position);
        if ((dataManager.isTablet) && (showedDetails)) {
            closeDetails();
        }
        setTitleWithPosition(position);
        titlePageFragment.selectItem(position);
        // Close the drawer
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * On tablets at API 11 or higher, settings replace the title fragment inline after any details
     * pane is closed, and the action bar shows "Настройки". Elsewhere PrefActivity opens for a
     * result.
     */
    void showPreference() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)&&((dataManager.isTablet))) {
            isPreferenceShowed = true;
            closeDetails();
            getSupportFragmentManager().beginTransaction().replace(R.id.titlesFragmentContainer, PrefFragment.NewInstance()).commitAllowingStateLoss();
            this.actionBarView.changeTitle("Настройки");
        } else {
            Intent intent = new Intent(this, PrefActivity.class);
            startActivityForResult(intent,REQUEST_CODE_DID_CHANGED);
        }
    }

    /**
     * Puts the kept titlePageFragment back into the title container and restores the action bar
     * title of section currentPart.
     */
    void closePreference(){
        Log.d("mainActivity", "closePreference");
        isPreferenceShowed = false;

        Log.d("mainActivity", "closePreference1");
        getSupportFragmentManager().beginTransaction().replace(R.id.titlesFragmentContainer, titlePageFragment).commitAllowingStateLoss();
        Log.d("mainActivity", "closePreference2");
        this.actionBarView.changeTitle(dataManager.mScreenTitles[currentPart]);
        Log.d("mainActivity", "closePreference3");
    }

    /**
     * Opens the app's store page through the market scheme. If no installed app handles that
     * scheme, it falls back to the web store page in a browser. The flags keep the store activity
     * out of this app's history.
     */
    public void doRate() {
        Uri uri = Uri.parse("market://details?id=com.ixlelia.vesti");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.ixlelia.vesti")));
        }
}

    /**
     * Sends a fixed promotional text through a chooser; any exception while starting it is
     * ignored.
     */
    public void doShare() {
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, "ВЕСТИ");
            String sAux = "\n Новое приложение ВЕСТИ для Android \n\n";
            sAux = sAux + "http://play.google.com/store/apps/details?id=com.ixlelia.vesti";
            i.putExtra(Intent.EXTRA_TEXT, sAux);
            startActivity(Intent.createChooser(i, "choose one"));
        } catch(Exception e) {
        }
    }

    /**
     * The position must be valid in both mScreenTitles and mPartsArray. For example, position 2
     * logs a section-change event for mScreenTitles[2], shows that title, and sets the rubric from
     * mPartsArray[2].
     */
    public void setTitleWithPosition(int position) {
        VestiApplication.getInstance().trackEvent("Смена раздела android", dataManager.mScreenTitles[position], "");
        this.actionBarView.changeTitle(dataManager.mScreenTitles[position]);
        dataManager.setRubricIdString(dataManager.mPartsArray[position]);
    }

    @Override
    public void onAirUrlDownloaded(String onAirUrl) {
        openOnAir(onAirUrl);
    }

    /* The click listener for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.d("DrawerItemClickListener", "onItemClick " + position);
            if (isPreferenceShowed )
            {
                closePreference();
                selectItem(position);
            }
            else
                selectItem(position);
        }
    }

    /**
     * Null or empty URLs are ignored; otherwise the URL is handed to VASTPlayerActivity as
     * "videoURL".
     */
    private void openOnAir(String onAirUrl) {
        if (onAirUrl != null && !onAirUrl.isEmpty() && !onAirUrl.equals("")) {
            Intent intent = new Intent(this, VASTPlayerActivity.class);

            intent.putExtra("videoURL", onAirUrl);
            startActivity(intent);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("onActivityResult", "requestCode = " + requestCode + ", resultCode = " + resultCode);

        // Only a RESULT_OK return with the settings request code reloads the title pager;
        // PrefActivity returns that code on both of its exits.
        if (resultCode == RESULT_OK) {
            switch(requestCode) {
                case REQUEST_CODE_DID_CHANGED:
                    reloadTitleFragmentOnPrefsClose();

                    break;
                default:
                    break;
            }
        }
    }

}
