/*
 * Hosts TestMessageFragment in a FrameLayout built in code. The activity registers itself as the
 * in-app message display activity while resumed and clears that registration on pause, so messages
 * are shown only while it is in the foreground.
 */
package com.dalvomex.internal.marketing;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.dalvomex.MLMarketing;

public class TestMessageListActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout frameLayout = new FrameLayout(this);
        // The container id 1 must match the id passed to the fragment transaction below.
        frameLayout.setId(1);
        setContentView(frameLayout);

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            TestMessageFragment fragment = new TestMessageFragment();
            getSupportFragmentManager().beginTransaction().add(1, fragment, "fragment").commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MLMarketing.setInAppMessageDisplayActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MLMarketing.clearInAppMessageDisplayActivity();
    }
}
