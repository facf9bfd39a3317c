// What view binding would generate for layout/activity_main.xml (this Maven build has no
// generator), cut down to the members that MainActivity calls.
package com.quavarix.t9.databinding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.quavarix.t9.R;

public final class ActivityMainBinding {
    private final LinearLayout rootView;

    private ActivityMainBinding(LinearLayout rootView) {
        this.rootView = rootView;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return new ActivityMainBinding((LinearLayout) inflater.inflate(R.layout.activity_main, null, false));
    }
}
