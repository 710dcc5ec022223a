/*
 * Hosts the biometric settings screen. The single-fragment base activity gets its content from
 * createFragment, and onCreate titles the toolbar and installs it as the action bar.
 */
package com.garlenex.fourSecure.drawerMenu.fingerprint;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;

public class FingerprintActivity extends SingleFragmentActivity {
    public static Intent newIntent(Context packageContext) {
        // The intent carries no extras, so the fragment needs no launch data.
        return new Intent(packageContext, FingerprintActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return FingerprintFragment.newInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar is looked up only after super.onCreate, which sets up the layout that holds
        // it.
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.v2_setting_biometrics);
        setSupportActionBar(toolbar);
    }
}
