/*
 * Hosts ChimeFragment in a single-fragment activity and titles its toolbar with the chime volume
 * header. newIntent puts the caller's string under the "ChimeExtra" key, and createFragment builds
 * the fragment without passing it any arguments.
 */
package com.garlenex.fourSecure.drawerMenu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;

public class ChimeActivity extends SingleFragmentActivity {

    static final String EXTRA_CRIME_ID = "ChimeExtra";


    public static Intent newIntent(Context packageContext, String chimeExtra) {
        Intent intent = new Intent(packageContext,
                ChimeActivity.class);

        intent.putExtra(EXTRA_CRIME_ID, chimeExtra);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        return ChimeFragment.newInstance();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar headerBar = findViewById(R.id.toolbar);
        headerBar.setTitle(R.string.v2_hd_chime_volume);
        // The toolbar becomes the action bar only after its title is set.
        setSupportActionBar(headerBar);
    }
}
