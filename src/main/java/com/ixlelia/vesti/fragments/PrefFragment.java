/*
 * Lets the user set auto refresh, Wi-Fi only, font, text size and text color, using groups of two
 * or three buttons. Each switch method highlights the chosen button of its group, dims the others
 * and commits the matching value to VestiPreferences' SharedPreferences. onCreateView reads the
 * stored values and calls the same switch methods to show them, which also writes each value back.
 * A group's buttons must all be assigned before its switch method is first called, because it
 * restyles every button in the group.
 */
package com.ixlelia.vesti.fragments;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixlelia.vesti.R;
import com.ixlelia.vesti.VestiPreferences;

public class PrefFragment extends Fragment {
	
	VestiPreferences prefs;
	Button autoRefreshOnButton;
	Button autoRefreshOffButton;
	Button wifiOnlyYesButton;
	Button wifiOnlyNoButton;
	Button font1Button; // droid
	Button font2Button;	// roboto
	Button font3Button; // helvetica
	Button smallButton;
	Button mediumButton;
	Button bigButton;
	Button colorButton1;
	Button colorButton2;
	Button colorButton3;
	/**
	 * Stored color values; the preference holds the color int itself, so onCreateView matches it
	 * by equality against these entries.
	 */
	private static final int[] COLORS =
		{ Color.BLACK, Color.DKGRAY, Color.GRAY };
	
	public static PrefFragment NewInstance() {
		return new PrefFragment();
	}

	public View onCreateView(LayoutInflater inflater
            				, ViewGroup container
            				, Bundle savedInstanceState) {
		
		prefs = VestiPreferences.getInstance();

		View view = inflater.inflate(R.layout.preference_fragment,
                						container, false);
		
		autoRefreshOnButton = (Button)view.findViewById(R.id.autoRefreshOnButton);
		autoRefreshOnButton.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
					switchAutoRefresh(true);
			  }
		});
		
		autoRefreshOffButton = (Button)view.findViewById(R.id.autoRefreshOffButton);
		autoRefreshOffButton.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {

					switchAutoRefresh(false);
			  }
		});
		
		// Both auto-refresh buttons are assigned by now, which this call needs because it restyles
		// the pair; it also writes the stored value back unchanged.
		switchAutoRefresh(prefs.getAutoRefresh());
		
		wifiOnlyYesButton = (Button)view.findViewById(R.id.wifiOnlyYesButton);
		wifiOnlyYesButton.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
					switchWifiOnly(true);
			  }
		});
		
		wifiOnlyNoButton = (Button)view.findViewById(R.id.wifiOnlyNoButton);
		wifiOnlyNoButton.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
					switchWifiOnly(false);
			  }
		});

		switchWifiOnly(prefs.getWiFiOnly());
		
		font1Button = (Button)view.findViewById(R.id.font1Button);
		font1Button.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
					switchFont(font1Button);
			  }
		});
		// Each font button is drawn in the typeface it selects.
		font1Button.setTypeface(prefs.TYPEFACE_DROID_REGULAR);
		
		font2Button = (Button)view.findViewById(R.id.font2Button);
		font2Button.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
					switchFont(font2Button);
			  }
		});
		font2Button.setTypeface(prefs.TYPEFACE_ROBOTO_REGULAR);
		
		font3Button = (Button)view.findViewById(R.id.font3Button);
		font3Button.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
					switchFont(font3Button);
			  }
		});	
		font3Button.setTypeface(prefs.TYPEFACE_HELVETICA_NEUE_REGULAR);
		// Only "Droid" and "Roboto" are matched. Any other stored name selects the third button,
		// and switchFont then stores "HelveticaNeue".
		String fontName = prefs.getFontName();
        if(fontName.equals("Droid")){
        	switchFont(font1Button);	
        } else if (fontName.equals("Roboto")) {
        	switchFont(font2Button);
        }else{
			switchFont(font3Button);
		}

		smallButton = (Button)view.findViewById(R.id.smallButton);
		smallButton.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
					switchSize(smallButton);
			  }
		});		
		// The 12, 14 and 16 dp sizes shown here are the same values switchSize stores.
		smallButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
		
		mediumButton = (Button)view.findViewById(R.id.mediumButton);
		mediumButton.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
					switchSize(mediumButton);
			  }
		});	
		mediumButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);

		bigButton = (Button)view.findViewById(R.id.bigButton);
		bigButton.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
					switchSize(bigButton);
			  }
		});	
		bigButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
		
		// 12 and 14 select their own buttons. Any other value selects bigButton and rewrites the
		// preference, so a stored 18 becomes 16.
		int fontSize = prefs.getFontSize();
		if(fontSize == 12){
			switchSize(smallButton);	
		}else if(fontSize == 14){
			switchSize(mediumButton);
		}else{
			switchSize(bigButton);
		}	

		colorButton1 = (Button)view.findViewById(R.id.colorButton1);
		colorButton1.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
					switchColor(colorButton1);
			  }
		});
		colorButton1.setTextColor(COLORS[0]);
		
		colorButton2 = (Button)view.findViewById(R.id.colorButton2);
		colorButton2.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
					switchColor(colorButton2);
			  }
		});	
		colorButton2.setTextColor(COLORS[1]);
		
		colorButton3 = (Button)view.findViewById(R.id.colorButton3);
		colorButton3.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
					switchColor(colorButton3);
			  }
		});
		colorButton3.setTextColor(COLORS[2]);
		
		// A color not in COLORS selects the third button, and switchColor then stores COLORS[2].
		int fontColor = prefs.getFontColor();
		if(fontColor == COLORS[0]){
			switchColor(colorButton1);	
		}else if(fontColor == COLORS[1]){
			switchColor(colorButton2);
		}else{
			switchColor(colorButton3);
		}
		
		return view;
	}
	
	/**
	 * Each switch method opens its own editor and calls commit, which writes synchronously, so the
	 * value is stored before the method returns.
	 */
	private void switchAutoRefresh( boolean onState){
		SharedPreferences.Editor editor = prefs.sharedPreferences.edit();
		
		 if (onState){
			setButtonActive(autoRefreshOnButton);
			setButtonInActive(autoRefreshOffButton);
			editor.putBoolean(VestiPreferences.PREFERENCE_AUTO_REFRESH, true); 
		} else {
			setButtonInActive(autoRefreshOnButton);
			setButtonActive(autoRefreshOffButton);
			editor.putBoolean(VestiPreferences.PREFERENCE_AUTO_REFRESH, false); 
		}
		editor.commit();
	}

	private void switchWifiOnly( boolean yesState){
		SharedPreferences.Editor editor = prefs.sharedPreferences.edit();
		
		 if (yesState){
			setButtonActive(wifiOnlyYesButton);
			setButtonInActive(wifiOnlyNoButton);
			editor.putBoolean(VestiPreferences.PREFERENCE_WIFI_ONLY, true); 
		} else {
			setButtonInActive(wifiOnlyYesButton);
			setButtonActive(wifiOnlyNoButton);
			editor.putBoolean(VestiPreferences.PREFERENCE_WIFI_ONLY, false); 
		}
		editor.commit();
	}
	
	/**
	 * Buttons are compared by reference. Any button other than the first two falls to the last
	 * branch, which selects font3Button and stores "HelveticaNeue".
	 */
	private void switchFont(Button currentButton){
		SharedPreferences.Editor editor = prefs.sharedPreferences.edit();
		
		if (currentButton == font1Button){
			setButtonActive(font1Button);
			setButtonInActive(font2Button);
			setButtonInActive(font3Button);
			editor.putString(VestiPreferences.PREFERENCE_FONT_NAME, "Droid"); 
		}else if (currentButton == font2Button){
			setButtonInActive(font1Button);
			setButtonActive(font2Button);
			setButtonInActive(font3Button);
			editor.putString(VestiPreferences.PREFERENCE_FONT_NAME, "Roboto"); 
		} else {
			setButtonInActive(font1Button);
			setButtonInActive(font2Button);
			setButtonActive(font3Button);
			editor.putString(VestiPreferences.PREFERENCE_FONT_NAME, "HelveticaNeue");
		}

		editor.commit();
	}
	
	/**
	 * Same pattern as switchFont: smallButton stores 12, mediumButton 14, and anything else 16.
	 */
	private void switchSize(Button currentButton){
		SharedPreferences.Editor editor = prefs.sharedPreferences.edit();
		if (currentButton == smallButton){
			setButtonActive(smallButton);
			setButtonInActive(mediumButton);
			setButtonInActive(bigButton);
			editor.putInt(VestiPreferences.PREFERENCE_FONT_SIZE, 12); 
		}else if (currentButton == mediumButton){
			setButtonInActive(smallButton);
			setButtonActive(mediumButton);
			setButtonInActive(bigButton);
			editor.putInt(VestiPreferences.PREFERENCE_FONT_SIZE, 14); 
		} else {
			setButtonInActive(smallButton);
			setButtonInActive(mediumButton);
			setButtonActive(bigButton);
			editor.putInt(VestiPreferences.PREFERENCE_FONT_SIZE, 16);
		}
		editor.commit();
	}
	
	/**
	 * Stores the COLORS entry at the same index as the chosen button; anything other than the
	 * first two buttons stores COLORS[2].
	 */
	private void switchColor(Button currentButton){
		SharedPreferences.Editor editor = prefs.sharedPreferences.edit();
		if (currentButton == colorButton1){
			setButtonActive(colorButton1);
			setButtonInActive(colorButton2);
			setButtonInActive(colorButton3);
			editor.putInt(VestiPreferences.PREFERENCE_FONT_COLOR, COLORS[0]); 
		}else if (currentButton == colorButton2){
			setButtonInActive(colorButton1);
			setButtonActive(colorButton2);
			setButtonInActive(colorButton3);
			editor.putInt(VestiPreferences.PREFERENCE_FONT_COLOR, COLORS[1]); 
		} else {
			setButtonInActive(colorButton1);
			setButtonInActive(colorButton2);
			setButtonActive(colorButton3);
			editor.putInt(VestiPreferences.PREFERENCE_FONT_COLOR, COLORS[2]);
		}
		editor.commit();
	}
	
	/**
	 * getResources needs the fragment to be attached; both style helpers are only reached from
	 * onCreateView and click handlers.
	 */
	private void setButtonActive(Button sender){
		sender.setBackgroundColor(getResources().getColor(R.color.optionsActiveBackground));
		sender.setTextColor(getResources().getColor(R.color.optionsActiveTextColor));
	}
	
	private void setButtonInActive(Button sender){
		// Inactive styling also sets the text color, replacing any text color given to the button
		// earlier.
		sender.setBackgroundColor(getResources().getColor(R.color.optionsInActiveBackground));
		sender.setTextColor(getResources().getColor(R.color.optionsInActiveTextColor));
	}
}
