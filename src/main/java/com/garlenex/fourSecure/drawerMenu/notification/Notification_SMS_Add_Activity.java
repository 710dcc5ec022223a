/*
 * Opens the SMS-notification editor. newIntent stores an optional saved report entry as an extra,
 * createFragment reads it back under the same key for the editing fragment, and onCreate titles
 * and installs the toolbar.
 */
package com.garlenex.fourSecure.drawerMenu.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;

public class Notification_SMS_Add_Activity extends SingleFragmentActivity {

    /**
     * Key shared by newIntent and createFragment; both must use it for the entry to arrive.
     */
    static String SMS_EXTRA = "extraSMS";
    private NewReportSettings mReportSettings = null;

    public static Intent newIntent(Context packageContext, NewReportSettings mReport) {
        Intent i = new Intent(packageContext,Notification_SMS_Add_Activity.class).putExtra(SMS_EXTRA,mReport);
        return i;
    }

    @Override
    protected Fragment createFragment() {
        // A null extra gives a fragment in add mode.
        mReportSettings = (NewReportSettings) getIntent().getSerializableExtra(SMS_EXTRA);
        return Notification_SMS_Add_Fragment.newInstance(mReportSettings);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.v2_account_mobile_phone);
        setSupportActionBar(toolbar);
    }
}
