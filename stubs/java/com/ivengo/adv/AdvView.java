package com.ivengo.adv;

import android.content.Context;

/** Stand-in for the Ivengo ad SDK's AdvView: shows no ad. */
public class AdvView {

    public static AdvView create(Context context, String appId) {
        return new AdvView();
    }

    public void showBanner() {
    }
}
