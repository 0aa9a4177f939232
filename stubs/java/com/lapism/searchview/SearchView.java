// Stand-in for lapism's SearchView: a search box (menu/back button + text field) that reports typed and submitted queries.
package com.lapism.searchview;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class SearchView extends LinearLayout {

	public static final int VERSION_TOOLBAR = 1000;
	public static final int VERSION_MENU_ITEM = 1001;
	public static final int VERSION_MARGINS_MENU_ITEM = 2002;
	public static final int THEME_LIGHT = 3000;

	private final ImageButton menuButton;
	private final EditText editText;
	private int version = VERSION_TOOLBAR;
	private OnQueryTextListener queryTextListener;
	private OnMenuClickListener menuClickListener;

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		menuButton = new ImageButton(context);
		menuButton.setImageResource(android.R.drawable.ic_menu_revert);
		menuButton.setOnClickListener(v -> {
			if (menuClickListener != null) menuClickListener.onMenuClick();
		});
		addView(menuButton);
		editText = new EditText(context);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		editText.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
			submit();
			return true;
		});
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (queryTextListener != null) queryTextListener.onQueryTextChange(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	/** Prompt for voice input, which this stand-in does not offer. */
	public void setVoiceText(String text) {
	}

	/** VERSION_TOOLBAR stays shown; VERSION_MENU_ITEM is shown by open and hidden by close. */
	public void setVersion(int version) {
		this.version = version;
	}

	/** Margins are left to the layout. */
	public void setVersionMargins(int versionMargins) {
	}

	public void setTheme(int theme, boolean animate) {
		boolean light = theme == THEME_LIGHT;
		setBackgroundColor(light ? Color.WHITE : Color.DKGRAY);
		editText.setTextColor(light ? Color.BLACK : Color.WHITE);
	}

	/**
	 * animate and item are ignored and the box shows at once, whereas lapism's view can animate
	 * its opening with a reveal.
	 */
	public void open(boolean animate, MenuItem item) {
		setVisibility(VISIBLE);
		editText.requestFocus();
	}

	/**
	 * animate is ignored here as well, whereas lapism's close can animate the hiding.
	 */
	public void close(boolean animate) {
		editText.clearFocus();
		if (version == VERSION_MENU_ITEM) setVisibility(GONE);
	}

	/** Puts the text in the box and submits it when it is not empty. */
	public void setQuery(CharSequence query) {
		editText.setText(query);
		if (!TextUtils.isEmpty(query)) submit();
	}

	public void setOnQueryTextListener(OnQueryTextListener listener) {
		queryTextListener = listener;
	}

	public void setOnMenuClickListener(OnMenuClickListener listener) {
		menuClickListener = listener;
	}

	private void submit() {
		if (queryTextListener != null) queryTextListener.onQueryTextSubmit(editText.getText().toString());
	}

	public interface OnQueryTextListener {
		boolean onQueryTextChange(String newText);

		boolean onQueryTextSubmit(String query);
	}

	public interface OnMenuClickListener {
		void onMenuClick();
	}
}
