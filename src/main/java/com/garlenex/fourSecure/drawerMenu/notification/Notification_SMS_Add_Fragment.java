/*
 * Lets the user add or edit one extra phone number for SMS reports. The number has two parts: a
 * country code picked from a spinner and a local part typed by the user. When the flavor does not
 * fetch countries, onCreateView loads the static country list. It then prefills from an existing
 * entry and only after that calls initSpinner, so the saved code can be preselected. Save joins
 * code and number with "-" and doAddExtraSms posts the result. A successful response sets result
 * code 1 on the host activity and closes it.
 */
package com.garlenex.fourSecure.drawerMenu.notification;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.DialogUtils;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.register.CountryCodeAdapter;
import com.garlenex.fourSecure.register.CountryCodeKt;
import com.garlenex.fourSecure.register.CountryInfo;
import com.garlenex.fourSecure.register.OnGetStaticCountryCodeListener;

import java.util.ArrayList;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class Notification_SMS_Add_Fragment extends CommandFragment {

    private String TAG_ALL = "3";
    private String TAG_ALARMS_FAILS = "4";
    private String TAG_BURGLAR = "1";
    private String TAG_NONE = "0";
    /**
     * Frequency sent as sendSmsReport: "3" by default, then the saved entry's setting, then each
     * tap in the frequency list.
     */
    private String mReportType = TAG_ALL;
    /**
     * Result code handed to setResult after a successful save.
     */
    private int resultCode = 1;
    private EditText mNameEditText;

    private EditText mSmsEditText;
    private String mMobilePhone;
    private Spinner mCountryCodeSpinner;
    /**
     * Parallel lists for the static country source: entry i of nameArray and entry i of codeArray
     * describe the same country. Both stay empty when countries come from the API.
     */
    private ArrayList<String> nameArray = new ArrayList<>();
    private ArrayList<String> codeArray = new ArrayList<>();
    private NewReportSettings mReport = null;
    /**
     * phone_code is the country-code part shared by the spinner listeners, the prefill and Save;
     * it stays "" until one of them sets it.
     */
    private String phone_num = "", phone_code = "";
    private Button mSaveButton;
    private Button mCancelButton;

    public Notification_SMS_Add_Fragment() {}

    public static Notification_SMS_Add_Fragment newInstance(NewReportSettings mReport) {
        Notification_SMS_Add_Fragment f = new Notification_SMS_Add_Fragment();
        f.mReport = mReport;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.notification_sms_add, container, false);

        mNameEditText = v.findViewById(R.id.name_editText);
        mCountryCodeSpinner = v.findViewById(R.id.country_code);
        mSmsEditText = v.findViewById(R.id.extral_sms_editText);
        mSaveButton = v.findViewById(R.id.btn_save);
        mCancelButton = v.findViewById(R.id.btn_cancel);

        initFrequencyRecyclerView(v);

        // The name and code resources are read as parallel arrays, so the code array needs at
        // least as many items as the names. A flavor flag decides which pair is used.
        if (!FlavorFactory.getFlavorInstance().isGotCountriesByApi()) {
            String[] strs;
            int[] cpos;
            if(FlavorFactory.getFlavorInstance().isShowBlaupunktFirstTimeRegistration()) {
                strs = getResources().getStringArray(R.array.bp_country_code_array);
                cpos = getResources().getIntArray(R.array.bp_country_code_no_array);
            } else {
                strs = getResources().getStringArray(R.array.country);
                cpos = getResources().getIntArray(R.array.country_code);
            }
            for (int indx = 0; indx < strs.length; indx++) {
                String name = strs[indx];
                // Codes are stored as decimal strings so they can be compared with the saved code
                // and joined into the number.
                String  code = String.valueOf(cpos[indx]);
                nameArray.add(name);
                codeArray.add(code);
            }
        }

        mSaveButton.setEnabled(true);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone_num = mSmsEditText.getText().toString();
                String name = mNameEditText.getText().toString();
                // Only an empty number is rejected; no format check is done, and an empty name is
                // sent as "".
                if (phone_num.length() == 0) {
                    DialogUtils.INSTANCE.showCommonDialog(requireContext(), null, getString(R.string.v2_ok), null, getString(R.string.v2_mg_required_mobile), () -> Unit.INSTANCE, () -> Unit.INSTANCE, false);
                } else {
                    // For example, code "44" and typed "7700900123" give "44-7700900123"; with no
                    // code set, the value starts with "-".
                    mMobilePhone = phone_code + "-" + mSmsEditText.getText().toString();
                    doAddExtraSms(name, mMobilePhone, mReportType);
                }
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Notification_SMS_Add_Fragment.this.finishCurrentActivity();
            }
        });

        // The prefill splits the saved value at the first "-": "44-7700900123" gives code "44" and
        // number "7700900123". With no dash, or a dash at the start, neither field is set and
        // phone_code stays "".
        if(mReport != null) {
            mNameEditText.setText(mReport.getMName());
            String value = mReport.getMValue();
            int pos1 = value.indexOf("-");
            if(pos1 > 0) {
                phone_num = value.substring(pos1+1);
                mSmsEditText.setText(phone_num);
                phone_code = value.substring(0, pos1);
            }
        }

        // Must come after the prefill, because initSpinner uses phone_code to pick the preselected
        // country.
        initSpinner();

        return v;
    }

    private void initSpinner() {
        if (FlavorFactory.getFlavorInstance().isGotCountriesByApi()) {
            // Starts with no data; the list arrives later through getCountriesByDealerId.
            CountryCodeAdapter adapter = new CountryCodeAdapter(getContext(), R.layout.spinner_text, android.R.id.text1, null);
            mCountryCodeSpinner.setAdapter(adapter);

            mCountryCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    CountryInfo info = (CountryInfo) parent.getItemAtPosition(position);
                    // Each selection replaces the country code that Save uses.
                    phone_code = info.getCode();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            CountryCodeKt.getCountriesByDealerId(Notification_SMS_Add_Fragment.this, new OnGetStaticCountryCodeListener() {
                @Override
                public void onResponse(ArrayList<CountryInfo> countryInfoList) {
                    // Once the list arrives, each country's code is compared with phone_code,
                    // which still holds the prefilled value.
                    adapter.setData(countryInfoList);
                    int index = -1;
                    for (int i = 0; i < countryInfoList.size(); i++) {
                        CountryInfo info = countryInfoList.get(i);

                        if (info.getCode().equals(phone_code)) {
                            index = i;
                            break;
                        }
                    }

                    // A match at position 0 and no match both select the first entry; a saved code
                    // found at position 3 moves the spinner to position 3.
                    if (index > 0) {
                        mCountryCodeSpinner.setSelection(index);
                    } else {
                        mCountryCodeSpinner.setSelection(0);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error, String errorMessage) {

                }
            });

        } else {
            int num_items = nameArray.size();

            ArrayList<String> spinner_items = new ArrayList();
            for (int i =0; i<num_items; i++) {
                // Each row reads "name - code", built from the parallel lists.
                spinner_items.add(nameArray.get(i) + " - " + codeArray.get(i));
            }

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_text, spinner_items);
            arrayAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned);
            mCountryCodeSpinner.setAdapter(arrayAdapter);

            // A flavor-locked country code overrides any prefilled code and disables the spinner.
            if (FlavorFactory.getFlavorInstance().getLockCountryCode() != null) {
                phone_code = FlavorFactory.getFlavorInstance().getLockCountryCode().getCode();
                mCountryCodeSpinner.setEnabled(false);
            }
            // indexOf returns -1 when the code is absent, for example an empty phone_code; then,
            // as with a match at 0, the first entry is selected.
            int index = codeArray.indexOf(phone_code);
            if(index > 0)
                mCountryCodeSpinner.setSelection(index);
            else
                mCountryCodeSpinner.setSelection(0);
            // Registered after the preselection; from then on each selection writes the matching
            // entry of codeArray into phone_code.
            mCountryCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    phone_code = codeArray.get(position);
                }
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }
    }

    private void initFrequencyRecyclerView(View v) {
        FrequencyAdapter adapter = new FrequencyAdapter(getContext());
        if(mReport != null) {
            adapter.setReportType(mReport.getMSetting());
            // Keeps the sent value in step with the highlighted row, so saving without a tap keeps
            // the stored setting.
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

    /**
     * Builds {"smsReportSettings":[{...}]} with one entry: main "0", removed "", the name, the id
     * (empty for a new entry), the joined number as mobilePhone and the frequency as
     * sendSmsReport.
     */
    private void doAddExtraSms(String name, String mMobilePhone, String freq) {
        JSONObject postBody = new JSONObject();
        JSONArray postArray = new JSONArray();
        JSONObject extral = new JSONObject();

        try {
            extral.put("main","0");
            extral.put("removed","");
            extral.put("name",name);
            if(mReport != null)
                extral.put("id",mReport.getId());
            else
                extral.put("id","");
            extral.put("mobilePhone", mMobilePhone);
            extral.put("sendSmsReport",freq);
            postArray.put(extral);

            postBody.put("smsReportSettings", postArray);

        } catch (JSONException ex) {
            // The exception is only logged, and the request below still goes out with whatever the
            // body held.
            Helper.logExecptionStackTrace(ex);
        }

        // Posted with the session token from GlobalInfo; both listeners get true for their
        // isShowProgress flag.
        sendRESTCommand(HomePortalCommands.INSTANCE.getUSER_SMS_REPORT(),
                GlobalInfo.INSTANCE.getSToken(),
                postBody,
                new AddExtraSmsResponseListener(this, true),
                new AddExtraSmsErrorListener(this, true),
                true, null);
    }

    private static class AddExtraSmsErrorListener extends VolleyErrorListener {
        public AddExtraSmsErrorListener(CommandFragment fragment, boolean isShowProgress) {
            super(fragment, isShowProgress, HomePortalCommands.INSTANCE.getUSER_SMS_REPORT());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {
            // Errors are only logged at debug level here.
            LogUtils.INSTANCE.d("climax.4secure", "Command error "+error.getMessage());
        }
    }

    private static class AddExtraSmsResponseListener extends VolleyResponseListener {
        public AddExtraSmsResponseListener(CommandFragment fragment, boolean isShowProgress) {
            super(fragment, isShowProgress);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            // The host activity gets result code 1 with an empty intent and closes only when the
            // response check passes; otherwise the screen stays open. The cast holds because
            // doAddExtraSms passes this fragment.
            if(Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                Notification_SMS_Add_Fragment frag1 = (Notification_SMS_Add_Fragment)fragment;
                Intent i = new Intent();
                frag1.getActivity().setResult(frag1.resultCode, i);
                frag1.finishCurrentActivity();
            }
        }
    }
}
