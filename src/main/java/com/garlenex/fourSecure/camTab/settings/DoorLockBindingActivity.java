package com.garlenex.fourSecure.camTab.settings;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;

/**
 * Single-fragment host for DoorLockBindingFragment; the intent carries the camera's MAC as extra
 * "macID", which the fragment reads.
 */
public class DoorLockBindingActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return DoorLockBindingFragment.newInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.v2_cm_doorlock_binding);
        }
    }
}
