/*
 * Hosts RollerShutterFragment as the single fragment of a SingleFragmentActivity and, once the
 * base onCreate has run, titles the toolbar with the roller-shutter binding string and installs it
 * as the action bar.
 */
package com.garlenex.fourSecure.camTab.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.garlenex.fourSecure.SingleFragmentActivity;

public class RollerShutterActivity extends SingleFragmentActivity {
    public static Intent newIntent(Context context) {
        return new Intent(context, RollerShutterActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return RollerShutterFragment.newInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = findViewById(com.garlenex.fourSecure.R.id.toolbar);
        toolbar.setTitle(com.garlenex.fourSecure.R.string.v2_cm_roller_shutter_binding);
        setSupportActionBar(toolbar);
    }
}
