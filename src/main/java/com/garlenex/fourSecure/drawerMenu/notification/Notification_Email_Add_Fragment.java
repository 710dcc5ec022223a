/*
 * Lets the user add or edit one extra email recipient for reports. newInstance attaches an
 * optional existing entry, and onCreateView prefills the fields and the frequency list from it.
 * Taps in the frequency list update the chosen report type, and Save checks the address before
 * doAddExtraEmail posts it. A successful response sets result code 1 on the host activity and
 * closes it; Cancel closes it without sending a request.
 */
package com.garlenex.fourSecure.drawerMenu.notification;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.helpers.DialogUtils;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;

import java.util.regex.Pattern;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification_Email_Add_Fragment extends CommandFragment {

    private String TAG_ALL = "3";
    private String TAG_ALARMS_FAILS = "4";
    private String TAG_BURGLAR = "1";
    private String TAG_NONE = "0";
    /**
     * Frequency sent as sendEmailReport. It starts as "3", is replaced by the saved entry's
     * setting and then by each tap in the frequency list.
     */
    private String mReportType = TAG_ALL;
    /**
     * Passed as the result code to setResult after a successful save.
     */
    private int requestcode = 1;

    private EditText mNameEditText;
    private EditText mEmailEditText;
    private String mEmailAddress;
    private NewReportSettings mReport = null;
    private Button mSaveButton;
    private Button mCancelButton;

    private static class AddExtraEmailErrorListener extends VolleyErrorListener {
        public AddExtraEmailErrorListener(CommandFragment fragment, boolean isShowProgress) {
            super(fragment, isShowProgress, HomePortalCommands.INSTANCE.getUSER_MAIL_REPORT());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {
        }
    }

    private static class AddExtraEmailResponseListener extends VolleyResponseListener {
        public AddExtraEmailResponseListener(CommandFragment fragment, boolean isShowProgress) {
            super(fragment, isShowProgress);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            // The host activity gets result code 1 with an empty intent and closes only when the
            // response check passes; otherwise the screen stays open.
            if(Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                // The fragment given to the constructor comes back here, so the cast holds for the
                // listeners built in doAddExtraEmail.
                Notification_Email_Add_Fragment frag1 = (Notification_Email_Add_Fragment)fragment;
                Intent i = new Intent();
                frag1.getActivity().setResult(frag1.requestcode, i);
                frag1.finishCurrentActivity();
            }
        }
    }

    public static Notification_Email_Add_Fragment newInstance(NewReportSettings mReport) {
        Notification_Email_Add_Fragment f = new Notification_Email_Add_Fragment();
        // A null entry means a new recipient.
        f.mReport = mReport;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.notification_email_add, container, false);

        mNameEditText = v.findViewById(R.id.name_editText);
        mEmailEditText = v.findViewById(R.id.extral_email_editText);
        mSaveButton = v.findViewById(R.id.btn_save);
        mCancelButton = v.findViewById(R.id.btn_cancel);

        initFrequencyRecyclerView(v);

        mSaveButton.setEnabled(true);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    mEmailAddress = mEmailEditText.getText().toString();
                    String name = mNameEditText.getText().toString();
                    // An empty or malformed address shows a one-button dialog and sends nothing.
                    // The name is not checked, so an empty name is posted as "".
                    if ( (mEmailAddress.length() == 0) || (!isEmailValid(mEmailAddress)) ) {
                        LogUtils.INSTANCE.d("climax.4secure", "Invalid Email Address !!"+mEmailAddress);
                        DialogUtils.INSTANCE.showCommonDialog(requireContext(), null, getString(R.string.v2_ok), null, getString(R.string.v2_mg_required_email), () -> Unit.INSTANCE, () -> Unit.INSTANCE, false);
                    } else {
                        doAddExtraEmail(name, mEmailAddress, mReportType);
                    }
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Notification_Email_Add_Fragment.this.finishCurrentActivity();
            }
        });

        // Prefill for edit mode; initFrequencyRecyclerView has already set the frequency list from
        // the same entry.
        if(mReport != null) {
            mNameEditText.setText(mReport.getMName());
            mEmailEditText.setText(mReport.getMValue());
        }

        return v;
    }

    private void initFrequencyRecyclerView(View v) {
        FrequencyAdapter adapter = new FrequencyAdapter(getContext());
        if(mReport != null){
            adapter.setReportType(mReport.getMSetting());
            // Keeps the sent value in step with the highlighted row, so saving without a tap sends
            // the stored setting again.
            mReportType = mReport.getMSetting();
        }
        adapter.setOnItemClickListener(new FrequencyAdapter.OnItemClickListener() {
            @Override
            public void onClick(String report_type) {
                mReportType = report_type;
            }
        });

        RecyclerView recyclerView = v.findViewById(R.id.frequency_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    private boolean isEmailValid(String email) {
        String emailPattern = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(emailPattern, Pattern.CASE_INSENSITIVE);
        return  pattern.matcher(email).matches();
    }

    /**
     * Builds {"emailReportSettings":[{...}]} with one entry: main "0", removed "", the name, the
     * id, the address and the frequency string.
     */
    private void doAddExtraEmail(String name, String mailaddress, String freq) {
        JSONObject postBody = new JSONObject();
        JSONArray postArray = new JSONArray();
        JSONObject extral = new JSONObject();

        try {
            extral.put("main","0");
            extral.put("removed","");
            extral.put("name",name);
            if(mReport != null) {
                // Editing sends the stored entry's id; a new recipient sends an empty id.
                extral.put("id", mReport.getId());
            }
            else {
                extral.put("id", "");
            }
            extral.put("mailAddress",mailaddress);
            extral.put("sendEmailReport",freq);
            postArray.put(extral);

            postBody.put("emailReportSettings", postArray);
        } catch (JSONException ex) {
            // The exception is only logged, and the request below still goes out with whatever the
            // body held by then.
            Helper.logExecptionStackTrace(ex);
        }

        // Posted with the session token from GlobalInfo; both listeners get true for their
        // isShowProgress flag.
        sendRESTCommand(HomePortalCommands.INSTANCE.getUSER_MAIL_REPORT(),
                GlobalInfo.INSTANCE.getSToken(),
                postBody,
                new AddExtraEmailResponseListener(this, true),
                new AddExtraEmailErrorListener(this, true),
                true, null);
    }
}
