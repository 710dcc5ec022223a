/*
 * Hosts the private group screen: the base activity shows the fragment returned by createFragment,
 * and once the base onCreate has run, this activity titles its toolbar with the private group
 * string and makes it the action bar. newIntent builds the explicit intent that callers use to
 * open it.
 */
package com.garlenex.fourSecure.drawerMenu.privateGroup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;

public class PrivateGroupActivity extends SingleFragmentActivity {

    public static Intent newIntent(Context context)
    {
        Intent i = new Intent(context, PrivateGroupActivity.class);
        return i;
    }

    @Override
    protected Fragment createFragment() {
        return PrivateGroupFragment.newInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.v2_setting_private_group);
        setSupportActionBar(toolbar);
    }
}
