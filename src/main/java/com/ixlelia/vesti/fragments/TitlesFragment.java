/*
 * Plain fragment holding a public title with a fixed default value.
 */
package com.ixlelia.vesti.fragments;

import androidx.fragment.app.Fragment;

public class TitlesFragment extends Fragment {
	
	public String title;

	public TitlesFragment() {
		title="пусто";
	}

}
