// Stand-in for the irisstudio ads library: the "more apps" view with its title and an app list that
// stays empty.
package com.irisstudio.adslibrary;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MoreAppAd extends LinearLayout {
    public static TextView otherapps;

    public MoreAppAd(Context context, AttributeSet attrs) {
        super(context, attrs);
        otherapps = new TextView(context);
        otherapps.setText("More apps");
        addView(otherapps);
    }

    public static void settypeface(Typeface typeface, int style) {
    }

    public void load() {
    }

    public void requestandload(String packageName) {
    }
}
