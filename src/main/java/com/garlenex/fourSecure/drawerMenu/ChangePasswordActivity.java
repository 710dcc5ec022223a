/*
 * Hosts ChangePasswordFragment in the single-fragment activity shell and gives the screen a
 * change-password toolbar title. newIntent builds the launch intent.
 */
package com.garlenex.fourSecure.drawerMenu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;

public class ChangePasswordActivity extends SingleFragmentActivity {

    public static Intent newIntent(Context context){
        return new Intent(context, ChangePasswordActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return ChangePasswordFragment.newInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title is set before the toolbar is installed as the support action bar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.v2_hd_change_pw);

        setSupportActionBar(toolbar);
    }
}
