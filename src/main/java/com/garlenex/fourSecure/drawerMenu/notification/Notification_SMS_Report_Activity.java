/*
 * Shows the SMS report screen. The single-fragment base activity hosts the fragment from
 * createFragment, and newIntent builds a launching intent with no extras.
 */
package com.garlenex.fourSecure.drawerMenu.notification;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.garlenex.fourSecure.SingleFragmentActivity;

public class Notification_SMS_Report_Activity extends SingleFragmentActivity {
    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, Notification_SMS_Report_Activity.class);
    }

    @Override
    protected Fragment createFragment() {
        return Notification_SMS_Report_Fragment.newInstance();
    }
}
