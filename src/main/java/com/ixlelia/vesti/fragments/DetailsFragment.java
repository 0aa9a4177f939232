/*
 * Shows one news item in full. The static factory packs the item's text, title, image link, date,
 * link and optional video into the argument bundle, and onCreateView reads them back to fill the
 * text views, load the image and size its container. It requests a Yandex banner and falls back to
 * a myTarget banner when Yandex is not configured or fails to load. When a video is present, a
 * button opens the video player with pre-roll and post-roll ad URLs built from the ads JSON held
 * by DataManager. In the resizable layout a MeasuredLinearLayout header is handed this fragment,
 * and titleViewIsMeasured then pads and resizes the image container from the header's
 * measurements.
 */
package com.ixlelia.vesti.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlelia.moscow24.vast.VASTPlayerActivity;
import com.ixlelia.vesti.DataManager;
import com.ixlelia.vesti.R;
import com.ixlelia.vesti.Utils.Utils;
import com.ixlelia.vesti.VestiPreferences;
import com.ixlelia.vesti.customViews.MeasuredLinearLayout;
import com.ixlelia.vesti.items.NewsItem;
import com.my.target.ads.MyTargetView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.yandex.mobile.ads.AdEventListener;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;
import com.yandex.mobile.ads.AdSize;
import com.yandex.mobile.ads.AdView;

import java.util.Date;
import java.util.Map;

public class DetailsFragment extends Fragment {

    /**
     * Set only when needResizeImage is true; setImgPadding reads its height.
     */
    MeasuredLinearLayout detailsHeader;

    /**
     * Width in pixels the image container is sized to; on tablets titleViewIsMeasured replaces it
     * with the measured header width.
     */
    int imageWidth;
    ImageView detailsImage;
    View imgContainer;
    View appBar;
    CollapsingToolbarLayout collapsingToolbarLayout;
    /**
     * True when the inflated layout has img_container, false when it falls back to
     * img_container_no_resize; every later resize step is gated on it.
     */
    Boolean needResizeImage;
    DataManager dataManager;
    int pageNumber;
    VestiPreferences prefs = VestiPreferences.getInstance();
    String TAG = "DetailsFragmentLife";
    /**
     * myTarget banner used as the fallback ad; when the layout lacks myTargetView it is null and
     * createMailAds loads nothing.
     */
    MyTargetView adView;
    private Context context;
    LinearLayout mRoot;
    private boolean hasVideo;
    /**
     * Looked up only when the ads JSON has a yandex object.
     */
    private AdView mAdView;

    /**
     * The context goes into a field, not the arguments; onAttach sets it again for an instance the
     * system recreates.
     */
    public static DetailsFragment NewInstance(NewsItem curentItem, Context _context, int page) {
        Log.d("DetailsFragment", "NewInstance");
        DetailsFragment detailsFragment = new DetailsFragment();
        Context context = _context;
        detailsFragment.context = context;
        Bundle args = new Bundle();
        args.putString("current_detail_text", curentItem.newsFulltext);
        args.putString("current_detail_image_link", curentItem.itemUrl);
        args.putString("current_detail_title", curentItem.itemTitle);
        args.putInt("arg_page_number", page);
        Log.d("current_detail_date", curentItem.dateFromString(context));
        args.putCharSequence("current_detail_date", curentItem.dateFromString(context));
        // The video key is written only for items with a video; onCreateView checks the key's
        // presence, not its value, to decide on the video button.
        if (curentItem.newsVideo != null) {
            Log.d("DetailsFragment", "video ne null");
            args.putString("current_detail_video", curentItem.newsVideo);
        } else {
            Log.d("DetailsFragment", "null");
        }
        Log.d("current_detail_link", curentItem.newsLink);
        args.putString("current_detail_link", curentItem.newsLink);
        detailsFragment.setArguments(args);
        return detailsFragment;
    }

    /**
     * For link L and title T the share text is "L T"; a missing argument appears as the text
     * "null".
     */
    public String getStringForShare() {
        Log.d("DetailsFragment", "getStringForShare");
        String link = getArguments().getString("current_detail_link");
        String title = getArguments().getString("current_detail_title");
        return link + " " + title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Needs the arguments set by a factory, otherwise getArguments() is null; the page number
        // is only used in lifecycle log lines.
        pageNumber = getArguments().getInt("arg_page_number");
        Log.d(TAG, "onCreate: " + pageNumber);
        Log.d(TAG, "onCreate: " + savedInstanceState);


        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        Log.d(TAG, "savedInstanceState" + savedInstanceState);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onActivityCreated");
        super.onAttach(context);
        // The factory set the context only on the instance it built; a fragment recreated by the
        // system gets its context only here.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        dataManager = DataManager.getInstance();
        View v;
        // The layout is chosen from DataManager's tablet flag, and that choice decides which of
        // the ids looked up below exist.
        if (dataManager.isTablet == true) {
            v = inflater.inflate(R.layout.details_fragment_tablet, container, false);
        } else {
            v = inflater.inflate(R.layout.details_fragment_coordinator, container, false);
        }
        adView = (MyTargetView) v.findViewById(R.id.myTargetView);

        mRoot = (LinearLayout) v.findViewById(R.id.root);
        imgContainer = v.findViewById(R.id.img_container);
        // img_container exists only in the resizable layout; without it the non-resizing container
        // is used and needResizeImage stays false, which skips setImgPadding and the header hook.
        if (imgContainer != null) {
            needResizeImage = true;
        } else {
            needResizeImage = false;
            imgContainer = v.findViewById(R.id.img_container_no_resize);
        }
        collapsingToolbarLayout = (CollapsingToolbarLayout) v.findViewById(R.id.collapsing_toolbar);
        appBar = v.findViewById(R.id.appbar);

        TextView detailsText = (TextView) v.findViewById(R.id.detailsText);
        CharSequence fulltext = Utils.modifyNewsItemFulltext(getArguments().getString("current_detail_text"));
        detailsText.setText(fulltext);
        VestiPreferences.getInstance().setTextStyleFromPrefs(detailsText, 2, false);

        TextView detailsDate = (TextView) v.findViewById(R.id.detailsDate);
        detailsDate.setText(getArguments().getString("current_detail_date"));
        VestiPreferences.getInstance().setTextStyleFromPrefsWithoutColor(detailsDate, 0, false);

        TextView detailsTitle = (TextView) v.findViewById(R.id.detailsTitle);
        detailsTitle.setText(getArguments().getString("current_detail_title"));
        VestiPreferences.getInstance().setTextStyleFromPrefs(detailsTitle, 8, false);

        Log.d("DetailsFragment", detailsText.getText().toString());


        detailsImage = (ImageView) v.findViewById(R.id.detailsImage);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = Utils.getDisplaySize(display);
        int screen_width = size.x;
        // Phones: the image spans the screen width at a 0.66 ratio, e.g. 1080 px wide gives a 712
        // px tall container (712.8 truncated). Tablets only set imageWidth here, from the longer
        // screen side: 1920 gives 1280 in portrait and 960 in landscape, and the height is left to
        // setImgPadding.
        if (dataManager.isTablet == false) {
            imageWidth = screen_width;
            int imageHeight = (int) (imageWidth * 0.66);
            imgContainer.getLayoutParams().height = imageHeight;

        } else {

            int longerSide = Math.max(size.x, size.y);
            if (dataManager.isPortrait == true) {
                imageWidth = longerSide * 2 / 3;
            } else {
                imageWidth = longerSide / 2;
            }
        }

        // NO_CACHE makes Picasso skip its memory-cache lookup for this image, so it is not served
        // from memory when the view is created again.
        Picasso.with(context).load(getArguments().getString("current_detail_image_link")).memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(detailsImage);

        LinearLayout layout = (LinearLayout) v.findViewById(R.id.detailsLayout);
        // The Yandex banner is tried first when the ads JSON has a yandex object; otherwise the
        // myTarget banner is requested directly.
        if (dataManager.jsonAds != null && dataManager.jsonAds.optJSONObject("yandex") != null) {
            mAdView = (AdView) v.findViewById(R.id.bannerView);

            String blockId = dataManager.jsonAds.optJSONObject("yandex").optString("banner_block_id");
            // With an empty or missing banner_block_id no banner is requested at all, and the
            // myTarget fallback is not tried either.
            if (blockId == null || blockId.equals("")) {

            } else {
                // The banner_parameters object is turned into a string map and sent with the ad
                // request.
                Map<String, String> parameters = Utils.jsonToMap(dataManager.jsonAds.optJSONObject("yandex").optJSONObject("banner_parameters"));
                mAdView.setBlockId(blockId);
                mAdView.setAdSize(AdSize.BANNER_320x50);

                final AdRequest adRequest = AdRequest.builder()
                        .withParameters(parameters)
                        .build();

                // Falls back to the myTarget banner when the Yandex banner fails
                mAdView.setAdEventListener(new AdEventListener.SimpleAdEventListener() {
                    @Override
                    public void onAdFailedToLoad(AdRequestError error) {
                        Log.d(TAG, "onAdFailedToLoad");
                        Log.d(TAG, error.getDescription());
                        super.onAdFailedToLoad(error);
                        // On failure the myTarget banner is requested instead, while the Yandex
                        // view stays invisible.
                        createMailAds();
                    }

                    @Override
                    public void onAdLoaded() {
                        Log.d(TAG, "onAdLoaded");
                        mAdView.setVisibility(View.VISIBLE);
                    }
                });


                // Stays invisible until onAdLoaded, so the slot shows nothing while loading;
                // INVISIBLE still reserves the banner's space.
                mAdView.setVisibility(View.INVISIBLE);
                mAdView.loadAd(adRequest);
            }
        } else {
            Log.d(TAG, "Empty ads");
            createMailAds();
        }


        final FloatingActionButton videoButton = (FloatingActionButton) v.findViewById(R.id.videoButton);
        // Presence of the key decides between wiring the button and removing it from the layout.
        if (getArguments().containsKey("current_detail_video")) {
            hasVideo = true;
            videoButton.setVisibility(View.VISIBLE);
            videoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.d("onClickonClick", "FloatingActionButton videoButton");
                    // The player receives the video URL, DataManager's current tag and two ad
                    // URLs, which may be null or empty when no ads are configured.
                    Intent intent = new Intent(context, VASTPlayerActivity.class);
                    intent.putExtra("videoURL", getArguments().getString("current_detail_video"));
                    intent.putExtra("currentPart", dataManager.currentTag);

                    boolean bTestAds = false;
                    String vastPreRollURL = null;
                    String vastPostRollURL = null;
                    // Test pre-roll and post-roll placements, disabled
                    if (bTestAds) {
                        vastPreRollURL = "http://203.0.113.10/226279/getCode?pp=eez&ps=bxeb&p2=eyit&pfc=a&pfb=a&plp=a&pli=a&pop=a&pct=d&puid5=1&puid6=1&puid30=11582&dl=http://app.example/android_test/";
                        String pr = getNewPr();
                        String dlParam = getDLParamFromURL(vastPreRollURL);
                        vastPreRollURL = getURLWithoutDLParam(vastPreRollURL) + "&pr=" + pr;
                        String placementId = "11582";
                        if (hasValue(placementId)) {
                            vastPreRollURL = vastPreRollURL + "&eid1=" + getNewEid1(placementId,pr);
                        }
                        vastPreRollURL = vastPreRollURL + dlParam;
                        Log.d(TAG,"vastPreRollURL: " + vastPreRollURL);


                        vastPostRollURL = "http://203.0.113.10/226279/getCode?pp=efj&ps=bxeb&p2=eyit&pfc=a&pfb=a&plp=a&pli=a&pop=a&pct=d&puid5=1&puid6=1&puid30=11583&dl=http://app.example/android_test/";
                        pr = getNewPr();
                        dlParam = getDLParamFromURL(vastPostRollURL);
                        vastPostRollURL = getURLWithoutDLParam(vastPostRollURL) + "&pr=" + pr;
                        String placementId2 = "11583";
                        if (hasValue(placementId2)) {
                            vastPostRollURL = vastPostRollURL + "&eid1=" + getNewEid1(placementId2,pr);
                        }
                        vastPostRollURL = vastPostRollURL + dlParam;
                        Log.d(TAG,"vastPostRollURL: " + vastPostRollURL);
                    }

                    // bTestAds is false, so both URLs are still null here and the configuration
                    // under getIMHOKey() is always read; optString gives an empty string for a
                    // missing key, which hasValue treats as absent.
                    if(!hasValue(vastPreRollURL) && !hasValue(vastPostRollURL)) {
                        if (dataManager.jsonAds != null && dataManager.jsonAds.optJSONObject(getIMHOKey()) != null) {
                            vastPreRollURL = dataManager.jsonAds.optJSONObject(getIMHOKey()).optString("preroll");
                            if (hasValue(vastPreRollURL)) {
                                String pr = getNewPr();
                                // Each ad URL is rebuilt as its part before &dl=, then &pr= with a
                                // fresh random value, then an optional &eid1=, then the original
                                // dl tail moved to the end: base?a=1&dl=X becomes
                                // base?a=1&pr=P&eid1=E&dl=X.
                                String dlParam = getDLParamFromURL(vastPreRollURL);
                                vastPreRollURL = getURLWithoutDLParam(vastPreRollURL) + "&pr=" + pr;
                                String placementId = dataManager.jsonAds.optJSONObject(getIMHOKey()).optString("preroll_placement_id");
                                if (hasValue(placementId)) {
                                    vastPreRollURL = vastPreRollURL + "&eid1=" + getNewEid1(placementId, pr);
                                }
                                vastPreRollURL = vastPreRollURL + dlParam;
                            }

                            vastPostRollURL = dataManager.jsonAds.optJSONObject(getIMHOKey()).optString("postroll");
                            if (hasValue(vastPostRollURL)) {
                                // The postroll gets its own pr value and placement id, built the
                                // same way as the preroll.
                                String pr = getNewPr();
                                String dlParam = getDLParamFromURL(vastPostRollURL);
                                vastPostRollURL = getURLWithoutDLParam(vastPostRollURL) + "&pr=" + pr;
                                String placementId = dataManager.jsonAds.optJSONObject(getIMHOKey()).optString("postroll_placement_id");
                                if (hasValue(placementId)) {
                                    vastPostRollURL = vastPostRollURL + "&eid1=" + getNewEid1(placementId, pr);
                                }
                                vastPostRollURL = vastPostRollURL + dlParam;
                            }
                        }
                    }

                    intent.putExtra("vastPreRollURL", vastPreRollURL);
                    intent.putExtra("vastPostRollURL", vastPostRollURL);
                    startActivity(intent);
                }
            });
        } else {

            // The cast needs the button to be a direct child of coordinatorDetail; clearing its
            // anchor before hiding and removing it means the CoordinatorLayout no longer positions
            // it against the anchor view.
            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) v.findViewById(R.id.coordinatorDetail);
            CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) videoButton.getLayoutParams();

            p.setAnchorId(View.NO_ID);
            videoButton.setLayoutParams(p);
            videoButton.setVisibility(View.GONE);
            hasVideo = false;

            coordinatorLayout.removeView(videoButton);
            Log.d("DetailsFragment", "estvideo");

        }

        // Only the resizable layout has a MeasuredLinearLayout header; it is handed this fragment,
        // and titleViewIsMeasured is the entry point that sizes the image from the header's
        // measurements.
        if (needResizeImage == true) {
            detailsHeader = (MeasuredLinearLayout) v.findViewById(R.id.detailsHeader);
            detailsHeader.detailsFragment = this;
        }
        return v;
    }


    private String newAddUrl(String oldUrl) {
        String newString = oldUrl
            .replace("puid1=", "puid1=1")
            .replace("puid10=", "puid10=0")
            .replace("puid9=", "puid9=1")
            .replace("puid36=", "puid36=1")
            .replace("puid33=", "puid33=4")
            .replace("puid26=", "puid26=11")
            .replace("puid11=", "puid11=1");

        Log.d("newString",newString);
        return newString;

    }


    /**
     * Uses the mailru banner value as a numeric slot id, so a non-numeric value makes parseInt
     * throw NumberFormatException. Returns without loading when the mailru object, its banner
     * value or the view is missing.
     */
    private void createMailAds() {
        Log.d("DetailsFragment", "createMailAds");
        if (dataManager.jsonAds == null || dataManager.jsonAds.optJSONObject("mailru") == null) {
            return;
        }
        String bannerURL = dataManager.jsonAds.optJSONObject("mailru").optString("banner");
        if (bannerURL == null || bannerURL.equals("") || adView == null) {

        } else {
            adView.init(Integer.parseInt(bannerURL));
            adView.setListener(new MyTargetView.MyTargetViewListener() {
                @Override
                public void onLoad(MyTargetView myTargetView) {
                    Log.d("DetailsFragment", "MyTargetView -> onLoad");
                    // The banner is only displayed once it has loaded, by starting it here.
                    myTargetView.start();
                }

                @Override
                public void onNoAd(String reason, MyTargetView myTargetView) {
                    Log.d("DetailsFragment", "MyTargetView -> onNoAd: " + reason);
                    try {
                        Log.d("DetailsFragment", "MyTargetView -> onNoAd: " + reason);
                        // Removes the banner from detailsLayout so no empty slot remains; the
                        // catch covers a null view or layout when the callback arrives after the
                        // view is destroyed.
                        LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.detailsLayout);
                        linearLayout.removeView(myTargetView);
                        Log.d("DetailsFragment", "MyTargetView -> view removed");
                    } catch (Exception e) {
                        Log.d("onNoAd", "Exception");
                    }
                }

                @Override
                public void onClick(MyTargetView myTargetView) {
                }
            });
            adView.load();
        }
    }


    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView: " + pageNumber);
        Utils.unbindDrawables(getView());
        // Clearing the listener stops later load callbacks from reaching a view that is being torn
        // down.
        if (adView != null) {
            adView.setListener(null);
        }
        super.onDestroyView();
    }

    /**
     * Takes the header's measured size; on tablets the image width follows the header width, on
     * phones it keeps the screen width. A height of 0 leaves the layout unchanged.
     */
    public void titleViewIsMeasured(int width, int height) {
        Log.d("titleViewIsMeasured", "width: " + width + "height: " + height);
        if (dataManager.isTablet == true) {
            imageWidth = width;
        }
        setImgPadding(height);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Moves the image below the header with top padding and grows the container and collapsing
     * toolbar by the header height: a 200 px header with a 1080 px width gives 200 + 712 = 912 px.
     * Depends on needResizeImage, since detailsHeader is only set then.
     */
    private void setImgPadding(int height) {
        if (height > 0 && needResizeImage == true) {
            imgContainer.setPadding(0, detailsHeader.getHeight(), 0, 0);
            imgContainer.getLayoutParams().height = detailsHeader.getHeight() + (int) (imageWidth * 0.66);
            imgContainer.getLayoutParams().width = imageWidth;
            collapsingToolbarLayout.getLayoutParams().height = detailsHeader.getHeight() + (int) (imageWidth * 0.66);
        }
    }


     private String getIMHOKey() {
        return "imho2";
    }

    /**
     * Whole seconds since the epoch plus a random value below about 2.15e8, as a decimal string;
     * one ad URL uses the same value in its pr and its eid1.
     */
    private String getNewPr() {
        return String.valueOf((int)Math.floor(new Date().getTime() / 1000) + (int) Math.floor(Math.random() * 2.14748364E08));
    }

    /**
     * Returns the tail from &dl= to the end, marker included; the URL must contain &dl=, because
     * indexOf's -1 makes substring throw.
     */
    private String getDLParamFromURL(String url) {
        return url.substring(url.indexOf("&dl="));
    }

    /**
     * Everything before &dl=, with the same precondition as getDLParamFromURL.
     */
    private String getURLWithoutDLParam(String url) {
        return url.substring(0, url.indexOf("&dl="));
    }

    /**
     * Placement id, a millisecond timestamp followed by a numeric suffix, and pr, joined by
     * colons.
     */
    private String getNewEid1(String placementId, String pr) {
        return placementId + ":" + String.valueOf(new Date().getTime()) + String.valueOf((int) Math.random() * Integer.MAX_VALUE) + ":" + pr;
    }


    @Override
    public void onPause() {
        Log.d(TAG, "onPause: " + pageNumber);
        super.onPause();
        System.gc();
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach: " + pageNumber);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: " + pageNumber);
        Utils.unbindDrawables(mRoot);
    }

    /**
     * Treats null and empty alike, matching optString's empty result for missing keys.
     */
    private boolean hasValue(String string) {
        return string != null && !string.equals("");
    }
}
