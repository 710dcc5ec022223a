/*
 * Opens the email-notification editor and carries an optional saved report entry through the
 * launching intent. createFragment reads the entry back under the same key and hands it to the
 * editing fragment, and onCreate titles and installs the toolbar.
 */
package com.garlenex.fourSecure.drawerMenu.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;

public class Notification_Email_Add_Activity extends SingleFragmentActivity {
    /**
     * Intent key shared by newIntent and createFragment; both must use it for the entry to arrive.
     */
    static String EMAIL_EXTRA = "extraMail";

    private NewReportSettings mReportSettings = null;

    public Notification_Email_Add_Activity() {
        super();
    }

    public static Intent newIntent(Context packageContext, NewReportSettings mReport) {
        Intent i = new Intent(packageContext,Notification_Email_Add_Activity.class);
        i.putExtra( EMAIL_EXTRA,  mReport );
        return i;
    }

    @Override
    protected Fragment createFragment() {
        // A null extra, as when the activity is launched with no entry, gives a fragment in add
        // mode.
        mReportSettings = (NewReportSettings) getIntent().getSerializableExtra(EMAIL_EXTRA);
        return Notification_Email_Add_Fragment.newInstance(mReportSettings);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.v2_email_setting);
        setSupportActionBar(toolbar);
    }
}
