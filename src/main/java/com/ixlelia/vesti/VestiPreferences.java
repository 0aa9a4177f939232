/*
 * Keeps the app's reading preferences in one process-wide instance. Getters read font, color,
 * refresh, network and stream settings from a shared SharedPreferences, each with a fixed default.
 * The setTextStyle helpers turn those values into TextView size, color, typeface and line limits.
 * Font size passes through getScaledFontSize, which enlarges it when DataManager reports a tablet,
 * and the network check combines the active connection type with the Wi-Fi-only setting.
 */
package com.ixlelia.vesti;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

public class  VestiPreferences {
    /**
     * Runs once, during static initialization. Before Lollipop it swaps the Helvetica slot for a
     * condensed sans-serif, which then serves every non-bold font choice other than Droid and
     * Roboto.
     */
    private VestiPreferences(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            TYPEFACE_HELVETICA_NEUE_REGULAR = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        }
    }

    public static VestiPreferences getInstance(){
        return ourInstance;
    }
    /**
     * Never assigned in this class, yet every getter reads it, so it must be set before the first
     * preference lookup or the getters throw NullPointerException.
     */
    public SharedPreferences sharedPreferences;
	public float fontScale = 1.0f;
    public static final Typeface TYPEFACE_DROID_REGULAR = Typeface.create("sans-serif-light", Typeface.NORMAL);
    public static final Typeface TYPEFACE_ROBOTO_REGULAR = Typeface.create("sans-serif", Typeface.NORMAL);
    public static Typeface TYPEFACE_HELVETICA_NEUE_REGULAR = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    // Created after the typefaces so the constructor's override is not overwritten
    private static VestiPreferences ourInstance = new VestiPreferences();

    public static final String VESTI_PREFERENCES = "vesti_prefs";
    public static final String PREFERENCE_AUTO_REFRESH = "vesti_auto_refresh";
    public static final String PREFERENCE_WIFI_ONLY = "vesti_wifi_only";
    public static final String PREFERENCE_FONT_NAME = "vesti_font_name";
    public static final String PREFERENCE_FONT_SIZE = "vesti_font_size";
    public static final String VESTI_ONLINE_URL = "vesti_online_url";
    public static final String PREFERENCE_FONT_COLOR = "vesti_font_color";
    public static final String VESTI_LAST_UPDATE = "vesti_last_update";

    public static  String VESTI_ADS_URL = "http://mobile.news.example/android/4.0/ads";

	public String getFontName(){
		return sharedPreferences.getString(PREFERENCE_FONT_NAME, "Droid");
	}
	/**
	 * Bold always yields the Droid typeface. Otherwise "Droid" and "Roboto" pick their own face,
	 * and any other stored name, including unknown ones, gets the Helvetica slot.
	 */
	public Typeface getTypeface(boolean bold){
		String fontName = getFontName();
		// Bold variants fall back to the default typeface
		Typeface retVal = TYPEFACE_DROID_REGULAR;

		if (fontName.equals("Droid")){
			if (!bold)
				retVal = TYPEFACE_DROID_REGULAR;
		}
		else if (fontName.equals("Roboto")){
			if (!bold)
				retVal =  TYPEFACE_ROBOTO_REGULAR;
		}
		else {
			if (!bold)
				retVal = TYPEFACE_HELVETICA_NEUE_REGULAR;
		}
		return retVal;
	}
	

	/**
	 * Returns false when there is no active network and true on Wi-Fi. On mobile data it returns
	 * true unless the Wi-Fi-only preference is on, and it returns false for every other connection
	 * type.
	 */
	public boolean isNetworkAvaliable(){
		Log.d("VestiPreferences", "isNetworkAvaliable");
		
		ConnectivityManager cm = (ConnectivityManager) VestiApplication.getAppContext()
						        .getSystemService(Context.CONNECTIVITY_SERVICE);

					NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
					if(activeNetwork == null)
						return false;
					if(activeNetwork.getType() == cm.TYPE_WIFI)
						return true;
					else if(activeNetwork.getType() == cm.TYPE_MOBILE)
						return getWiFiOnly() ? false:  true;
					return false;
	}

	public int getFontSize(){
		return sharedPreferences.getInt(PREFERENCE_FONT_SIZE, 14 );
	}

    public int getScaledFontSize(){
        int retVal = sharedPreferences.getInt(PREFERENCE_FONT_SIZE, 14 );
        // On tablets the two checks stack: a stored 12 becomes 14, then 16, then 19, and a stored
        // 14 also ends at 19. A stored 17 or more just gains 3, and phones get the stored value
        // unchanged.
        if(DataManager.getInstance().isTablet){
            if(retVal < 13)
                retVal+=2;
            if(retVal < 17)
                retVal+=2;
            retVal+=3;
        }

        return retVal;
    }

	public boolean getWiFiOnly(){
		return sharedPreferences.getBoolean(PREFERENCE_WIFI_ONLY, false);
	}
	
	public boolean getAutoRefresh(){
		return sharedPreferences.getBoolean(PREFERENCE_AUTO_REFRESH, true);
	}
	
	public String getOnlineUrl(){
		return sharedPreferences.getString(VESTI_ONLINE_URL, "http://stream.media.example/r/smil:iph2.smil/playlist.m3u8");
	}
	
	public int getFontColor(){
		return sharedPreferences.getInt(PREFERENCE_FONT_COLOR, Color.BLACK);
	}
	
	public long getLastUpdate(){
		return sharedPreferences.getLong(VESTI_LAST_UPDATE, 0);
	}
	
	public void setTextStyleFromPrefs(TextView textView, int scale, boolean bold)
	{
		// Size is in dp, and the bold flag is not used, so the regular typeface is always applied.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getScaledFontSize() + scale);
		textView.setTextColor(getFontColor());
		textView.setTypeface(getTypeface(false));
	}
	public void setTextStyleFromPrefsWithoutColor(TextView textView, int scale, boolean bold)
	{
		// The one-argument setTextSize uses sp units, unlike the dp used by setTextStyleFromPrefs.
		textView.setTextSize(getScaledFontSize() + scale);
		textView.setTypeface(getTypeface(false));
	}
	
	public void setMaxLinesFromPrefs(TextView textView)
	{
		// Compares the unscaled stored size, so a tablet gets the same line limit as a phone for a
		// given setting.
		if (getFontSize() < 14)
			textView.setMaxLines(4);
		else
			textView.setMaxLines(3);
	}
	
	public void setBigTextStyleFromPrefs(TextView textView, boolean bold)
	{
		Log.d("setTextStyleFromPrefs", getTypeface(bold).toString() +	"     " + getFontSize());
		// Doubles the scaled size in sp, so the default 14 gives 28sp on a phone and 38sp on a
		// tablet. Typeface and color are left as they are.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getScaledFontSize() * 2);
	}
	
	public void setTextColorFromPrefs(TextView textView) {
		textView.setTextColor(getFontColor());		
		
	}
	
	
}
