/*
 * Lists the gateway panels in the user's private group and switches the session to the panel the
 * user taps. On creation it requests the list and marks each entry with an isCurrent flag by
 * comparing its MAC with the stored one. The inner adapter then draws names and a check mark from
 * that shared JSON array. A tap saves the panel's master flag and access level in pending fields,
 * closes camera connections through release, waits, and then sends the change request. Only when
 * that request succeeds are the new token, MAC, master flag and access level written to
 * GlobalInfo, the result code set and the activity finished.
 */
package com.garlenex.fourSecure.drawerMenu.privateGroup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.camTab.IPCamDevice;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.models.DevicesCenter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateGroupFragment extends CommandFragment {

    private ListView listView;
    private PrivateGroupItemAdapter privateGroupItemAdapter;
    /**
     * Result code handed back to the calling activity after a successful switch, so it can tell
     * that the panel changed.
     */
    private final static int CHANGE_PANEL_SUCCESS = 200;

    private final static String ACCESSLEVEL_ALL = "0";
    /**
     * Access level assumed when a panel entry has no accessLevel field; it is also the starting
     * value of pendingAccessLevel.
     */
    private final static String ACCESSLEVEL_SEMI = "1";

    /**
     * Gateway entries from the last list response, each given an extra isCurrent boolean. It stays
     * null until that response arrives, which the adapter treats as an empty list.
     */
    private JSONArray panelList;

    /**
     * Master flag and access level of the tapped panel, stored globally only once the switch
     * succeeds.
     */
    private boolean pendingIsMaster;
    private String pendingAccessLevel = ACCESSLEVEL_SEMI;

    public static PrivateGroupFragment newInstance() {
        return new PrivateGroupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_private_group, container, false);

        // The adapter and click listener are set only when the layout contains the list view, but
        // the list request below runs either way.
        listView = v.findViewById(R.id.private_group_lv);
        if(null != listView) {
            privateGroupItemAdapter = new PrivateGroupItemAdapter();
            listView.setAdapter(privateGroupItemAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    try {
                        // List positions map straight onto panelList indexes, so position selects
                        // the tapped entry. An entry without mac throws, and the catch below drops
                        // the tap.
                        final String mac = panelList.getJSONObject(position).getString("mac");

                        boolean isMaster = false;

                        // An explicit master field decides first, where "1" means master. Without
                        // it, the panel counts as master when its MAC equals the stored master
                        // MAC.
                        if(panelList.getJSONObject(position).has("master")){
                            isMaster = panelList.getJSONObject(position).getString("master").equals("1");
                        }
                        else
                        {
                            isMaster = GlobalInfo.INSTANCE.getSMasterMacID().equals(mac);
                        }

                        // Master and access level are kept here and stored only after the switch
                        // request succeeds.
                        pendingIsMaster = isMaster;

                        // Falls back to the semi level "1" when the entry has no accessLevel.
                        pendingAccessLevel = panelList.getJSONObject(position).optString("accessLevel", ACCESSLEVEL_SEMI);

                        // The dialog can't be cancelled or dismissed by touch, which blocks
                        // further taps while connections close, until changePanel is called.
                        final ProgressDialog dialog = new ProgressDialog(getActivity());
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setCancelable(false);
                        dialog.setMessage(getActivity().getString(R.string.v2_mg_cm_closing_all_connections));
                        dialog.show();

                        // The change request is sent only after release's delay has passed, and
                        // the dialog is dismissed just before it.
                        release(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                changePanel(mac);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        getPrivateGroupList();

        return v;
    }

    /**
     * Counts the cameras in any P2P state to size the wait, invalidates the device center, then
     * posts the callback to this thread's looper. The wait is 1000 ms plus 1000 ms per busy
     * camera: with three cameras of which two are connected or initializing, sleep is 3000 ms.
     */
    private void release(Runnable runnable) {

        ArrayList<IPCamDevice> ipCamDevices = DevicesCenter.getInstace().getIPCamDevices();
        int sleep = 1000;
        for(int i = 0; i < ipCamDevices.size(); i++) {
            if(ipCamDevices.get(i).isP2PIceAudioConnected() ||
               ipCamDevices.get(i).isP2PIceVideoConnected() ||
               ipCamDevices.get(i).isP2PSessionCreated() ||
               ipCamDevices.get(i).isP2PInitializing()) {

                sleep += 1000;
            }
        }

        // The device center is invalidated at once; only the callback is delayed.
        DevicesCenter.getInstace().invalidateInstance();

        new Handler().postDelayed(runnable, sleep);
    }

    /**
     * Posts an empty body with the current token. On a successful reply it replaces panelList with
     * data.gatewayList and refreshes the adapter; the error override adds no handling of its own.
     */
    private void getPrivateGroupList(){

        final JSONObject body = new JSONObject();

        sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_PRIVATE_GROUP(), GlobalInfo.INSTANCE.getSToken(), body, new VolleyResponseListener(this, true) {
            @Override
            public void onResponseExecute(JSONObject response, CommandFragment frag) {
                if(CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        panelList = data.getJSONArray("gatewayList");

                        // Every entry gets isCurrent, true only when its mac equals the stored
                        // MAC, so the adapter can read the flag on each row.
                        for(int i = 0; i < panelList.length(); i++) {
                            if(GlobalInfo.INSTANCE.getSMacID().equals(panelList.getJSONObject(i).getString("mac"))) {
                                panelList.getJSONObject(i).put("isCurrent", true);
                            }
                            else {
                                panelList.getJSONObject(i).put("isCurrent", false);
                            }
                        }

                        privateGroupItemAdapter.notifyDataSetChanged();
                    }
                    catch (JSONException e){
                        Helper.logExecptionStackTrace(e);
                    }
                }
            }
        }, new VolleyErrorListener(this, true, HomePortalCommands.INSTANCE.getPANEL_PRIVATE_GROUP()) {
            @Override
            public void onErrorExecute(VolleyError error, CommandFragment frag) {
            }
        }, true, null);
    }

    /**
     * Sends the chosen MAC to the change endpoint with the current token. On success the reply
     * supplies a new token and the MAC now in use; these are stored, followed by the pending
     * master flag and access level, so GlobalInfo changes only once the server accepts the switch.
     */
    private void changePanel(String mac) {
        final JSONObject body = new JSONObject();

        try {
            body.put("mac", mac);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_PRIVATE_GROUP_CHANGE(), GlobalInfo.INSTANCE.getSToken(), body, new VolleyResponseListener(this, true) {
            @Override
            public void onResponseExecute(JSONObject response, CommandFragment frag) {
                if(CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                    try {
                        // The fragment given to the listener is the one whose activity receives
                        // the result code and is finished below.
                        PrivateGroupFragment tmpFrag = (PrivateGroupFragment)frag;

                        String token = response.getString("token");
                        GlobalInfo.INSTANCE.setSToken(token);

                        JSONObject data = response.getJSONObject("data");
                        // The MAC stored and used for the check marks is the one the server
                        // returns, not the tapped one.
                        String mac = data.getString("mac");
                        GlobalInfo.INSTANCE.setSMacID(mac);

                        GlobalInfo.INSTANCE.setSIsMasterUser(pendingIsMaster);
                        GlobalInfo.INSTANCE.setSSecomAccessLevel(pendingAccessLevel);

                        // Clear every flag first so only the new panel's row keeps its check mark.
                        for(int i=0;i<panelList.length();i++) {
                            panelList.getJSONObject(i).put("isCurrent", mac.equals(panelList.getJSONObject(i).getString("mac")));
                        }
                        privateGroupItemAdapter.notifyDataSetChanged();

                        /* Need to call setResult to notify the switch
                        panel event to the previous activity or fragment */
                        tmpFrag.getActivity().setResult(CHANGE_PANEL_SUCCESS);

                        tmpFrag.finishCurrentActivity();
                    }
                    catch (JSONException e) {
                        Helper.logExecptionStackTrace(e);
                    }
                }
            }
        }, new VolleyErrorListener(this, true, HomePortalCommands.INSTANCE.getPANEL_PRIVATE_GROUP_CHANGE()) {
            @Override
            public void onErrorExecute(VolleyError error, CommandFragment frag) {
            }
        }, true, null);
    }

    /**
     * Builds rows straight from panelList. getItem and getItemId return fixed values, so rows can
     * only be reached by position, as the click listener does.
     */
    class PrivateGroupItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Zero rows until the list response sets panelList.
            return (panelList != null) ? panelList.length() : 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // A recycled row is reused as is, so both the text and the check mark must be set
            // again on every call.
            if(null == convertView) {
                convertView = inflater.inflate(R.layout.private_group_list_item, viewGroup, false);
            }

            TextView textView = convertView.findViewById(R.id.panelName);
            if(null != textView) {
                try {
                    // An entry without gatewayName throws, and the text is left as it was.
                    textView.setText(panelList.getJSONObject(position).getString("gatewayName"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            ImageView imageView = convertView.findViewById(R.id.panel_chk);
            if(null != imageView) {
                try {
                    // INVISIBLE rather than GONE keeps the icon's space in the row when the panel
                    // isn't current.
                    imageView.setVisibility(panelList.getJSONObject(position).getBoolean("isCurrent") ? View.VISIBLE : View.INVISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return convertView;
        }
    }
}
