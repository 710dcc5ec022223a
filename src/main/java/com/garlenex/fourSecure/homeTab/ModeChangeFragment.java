/*
 * Shows and changes the alarm mode (home, disarm, away) of one panel area at a time, using three
 * image buttons that rotate along a curved track with the current mode in the center. A tap on a
 * side button asks for a PIN, or uses a stored fingerprint PIN, and sends PANEL_MODE_POST. On
 * success the buttons either rotate at once or wait for an exit-delay countdown that ends in
 * afterLoading. Panel status listeners are set in onCreateView and fired by onResume requests and
 * websocket pushes; they reload the area list and redraw the buttons from the cached Panel.
 * Choosing an area, through buttons or a spinner when there are more than two areas, sets
 * mCurrentAreaShown and notifies AreaChangedListeners. Flavor flags add panic, SOS and GSM
 * widgets.
 */
package com.garlenex.fourSecure.homeTab;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.ApiCommandSender;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.ErrorHandler;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.PollingCommandFragment;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.drawerMenu.ByPassActivity;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Chiper.AES128Chiper;
import com.garlenex.fourSecure.helpers.Constants;
import com.garlenex.fourSecure.helpers.DialogUtils;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.helpers.permissions.PermissionUtils;
import com.garlenex.fourSecure.models.AreaName;
import com.garlenex.fourSecure.models.AreaSpinnerAdapter;
import com.garlenex.fourSecure.models.CidEvent;
import com.garlenex.fourSecure.models.DataCenter;
import com.garlenex.fourSecure.models.DevicesCenter;
import com.garlenex.fourSecure.models.Panel;
import com.garlenex.fourSecure.models.PanelCenter;
import com.garlenex.fourSecure.models.PanelStatusCenter;
import com.garlenex.fourSecure.services.location.LocationService;
import com.garlenex.fourSecure.websocket.WebsocketReceiver;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModeChangeFragment extends PollingCommandFragment {
    /**
     * Request code for ByPassActivity; onActivityResult matches it to resend a blocked mode change
     * with the bypass flag.
     */
    public static int ONE_TIME_BYPASS_REQUEST = 1;
    private String Z1_FW_PREFIX = "Z1 ";
    private TextView mCurrentModeTextview;
    private TextView mArea1Textview, mArea2Textview, mArea3Textview, mArea4Textview, mArea5Textview;
    private TextView mLeftModeTextview, mRightModeTextview;
    private Spinner mAreaSpinner;

    private ImageView mLeftButton;
    private ImageView mCenterButton;
    private ImageView mRightButton;
    private Rect mLeftButtonRect;
    private Rect mCenterButtonRect;
    private Rect mRightButtonRect;
    private ImageView mGSMDisplay;

    private RelativeLayout.LayoutParams mLeftParams;
    private RelativeLayout.LayoutParams mCenterParams;
    private RelativeLayout.LayoutParams mRightParams;

    /**
     * 1-based number of the area whose mode is shown and sent; panel area lists are indexed with
     * this value minus one. onCreateView resets it to 1.
     */
    private int mCurrentAreaShown;

    private View.OnClickListener mModeButtonClickListener;

    /**
     * Localized labels of the three modes, filled in onCreateView. They also serve as the mode
     * buttons' view tags, so every mode test in this class compares against these strings.
     */
    private String TAG_ARM = "", TAG_DISARM = "", TAG_HOME = "";

    /**
     * Coefficient k of the parabola y = centerY + k·(x − centerX)² that the rotating buttons
     * follow; set by calculateCurveCoeff from the captured button rects.
     */
    private float mCurveCoeff;

    private ImageView mPanicBtnImageView;

    private String AREA1 = "1", AREA2 = "2", AREA3 = "3", AREA4 = "4", AREA5 = "5";

    private LinearLayout mAreasBlock;

    /**
     * Whether fingerprint PIN use is switched on for the shown area; refreshed as a side effect of
     * every getBioAreaPincode call.
     */
    private Boolean mBioActived = false;

    /**
     * Area buttons built from the children of mAreasBlock; null until the first build, and the
     * null checks stop later updates from building them again.
     */
    private ArrayList<AreaTextview> mAreas;
    private AreaSpinnerAdapter mAreaSpinnerAdapter = null;

    private ArrayList<AreaChangedListener> mAreaChangedListeners;

    /**
     * Package-visible; a successful change with an exit delay starts the HomeFragment countdown
     * only when a caller has set this.
     */
    CommandFragment m_HomeFragment = null;

    /**
     * True when the last accepted mode change came from the left button, false for the right one;
     * afterLoading uses it to choose which rotation to play.
     */
    private Boolean bShiftLeft = true;
    /**
     * True while the exit-delay countdown runs; updateModeUI returns early meanwhile, so the
     * buttons keep their pre-change look until afterLoading.
     */
    private Boolean bLoading = false;
    /**
     * Area whose mode change started the countdown; afterLoading compares it with the area shown
     * when the countdown ends.
     */
    private int mLoadingArea;

    private ApiCommandSender mApiCommandSender;

    public static ModeChangeFragment newInstance() {
        return new ModeChangeFragment();
    }

    /**
     * PIN and button of a mode change the panel refused because of faults, kept so
     * onActivityResult can resend that change with bypass after ByPassActivity returns OK.
     */
    private String mFaultPinCode = "";
    private View mModeButton;

    /**
     * Area count from the last area reply; 2 until doGetPanelArea replaces it. Above 2 the spinner
     * is used instead of the area buttons.
     */
    protected int mNumberOfAreas = 2;
    private ArrayList<AreaName> mAreaNames = new ArrayList<>();

    /**
     * Evaluated once, when the fragment object is built, from the login identity at that moment.
     */
    private Boolean isInstaller = GlobalInfo.INSTANCE.getSLoginIdentity() == Constants.LOGIN_IDENTITY_INSTALLER;
    private Handler loadingTimerHandler = new Handler();

    /**
     * The sender gets this fragment at construction, so SOS, siren and area requests report back
     * to this instance.
     */
    public ModeChangeFragment() {
        mApiCommandSender = new ApiCommandSender(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view starts on area 1 with an empty listener list, so listeners added for an
        // earlier view are dropped.
        mCurrentAreaShown = 1;
        mAreaChangedListeners = new ArrayList<>();
        TAG_ARM = UIHelper.INSTANCE.getResString(R.string.v2_security_mode_away);
        TAG_DISARM = UIHelper.INSTANCE.getResString(R.string.v2_security_mode_disarm);
        TAG_HOME = UIHelper.INSTANCE.getResString(R.string.v2_security_mode_home);
        View fragmentView = inflater.inflate(R.layout.fragment_home_mode_change, container, false);

        mCurrentModeTextview = fragmentView.findViewById(R.id.current_mode_textview);
        mArea1Textview = (TextView) fragmentView.findViewById(R.id.area1_text_view);
        mArea2Textview = (TextView) fragmentView.findViewById(R.id.area2_text_view);
        mArea3Textview = (TextView) fragmentView.findViewById(R.id.area3_text_view);
        mArea4Textview = (TextView) fragmentView.findViewById(R.id.area4_text_view);
        mArea5Textview = (TextView) fragmentView.findViewById(R.id.area5_text_view);
        mAreaSpinner = fragmentView.findViewById(R.id.area_spinner);

        mLeftModeTextview = (TextView) fragmentView.findViewWithTag("left_mode_textview");
        mRightModeTextview = (TextView) fragmentView.findViewWithTag("right_mode_textview");
        mAreasBlock = fragmentView.findViewById(R.id.areas);

        // Default "Area N" captions; updateAreaUI later replaces them with any non-empty names
        // from the panel.
        String area1 = getResources().getString(R.string.v2_area) + " " + AREA1;
        String area2 = getResources().getString(R.string.v2_area) + " " + AREA2;
        String area3 = getResources().getString(R.string.v2_area) + " " + AREA3;
        String area4 = getResources().getString(R.string.v2_area) + " " + AREA4;
        String area5 = getResources().getString(R.string.v2_area) + " " + AREA5;
        mArea1Textview.setText(area1);
        mArea2Textview.setText(area2);
        mArea3Textview.setText(area3);
        mArea4Textview.setText(area4);
        mArea5Textview.setText(area5);

        // For installers a mask view is shown over the mode buttons. Its empty click listener
        // makes it consume taps, so the buttons beneath never get them. The area block is raised
        // above the mask so area selection still works.
        if (isInstaller) {
            ImageView buttonMask = fragmentView.findViewById(R.id.mask_image_view);
            buttonMask.setVisibility(View.VISIBLE);
            buttonMask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            mAreasBlock.bringToFront();
        }


        // With GSM info enabled, each panel status poll refreshes the signal icon; a failed poll
        // still redraws it from the cached value when the base URL contains "v2". Periodic polling
        // starts right after the listener is set.
        if (FlavorFactory.getFlavorInstance().isShowGSMInfoInHomeTab()) {
            setMPanelGSMListener(new DataCenter.OnDataCenterUpdatedListener() {
                @Override
                public void onDataUpdatedSuccessful() {
                    LogUtils.INSTANCE.d("climax.4secure", "GSM level = " + PanelStatusCenter.Companion.getInstace().getPanel().getMPanelGSM());
                    updateGSMIcon();
                }

                @Override
                public void onDataUpdatedFailed() {
                    if (UIHelper.INSTANCE.getResString(R.string.base_url).contains("v2")) {
                        updateGSMIcon();
                    }
                }

                @Override
                public void onDataUpdatedSuccessfulForControl() {

                }
            });

            startPollingPanelStatusCenterPeriodically(null);
        }

        mCenterButton = fragmentView.findViewById(R.id.center_button);
        mRightButton = fragmentView.findViewById(R.id.right_button);
        mLeftButton = fragmentView.findViewById(R.id.left_button);
        mGSMDisplay = fragmentView.findViewById(R.id.gsm_display);

        if (!FlavorFactory.getFlavorInstance().isShowGSMInfoInHomeTab()) {
            mGSMDisplay.setVisibility(View.GONE);
        }

        mLeftParams = (RelativeLayout.LayoutParams) mLeftButton.getLayoutParams();
        mCenterParams = (RelativeLayout.LayoutParams) mCenterButton.getLayoutParams();
        mRightParams = (RelativeLayout.LayoutParams) mRightButton.getLayoutParams();

        mPanicBtnImageView = fragmentView.findViewById(R.id.panic_btn_image_view);
        // The panic button does not act at once; it opens a confirmation dialog whose Yes sounds
        // the siren.
        int panicVisibility = !FlavorFactory.getFlavorInstance().isShowPanicButton() ? View.GONE : View.VISIBLE;
        mPanicBtnImageView.setVisibility(panicVisibility);
        mPanicBtnImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmToActivateSirenDialog();
            }
        });

        // Location permission is requested up front because a fired SOS sends a GPS event with the
        // last known position.
        if (FlavorFactory.getFlavorInstance().isShowSOSButton()) {
            requestLocationPermission();
            initSOSButton(fragmentView);
        }

        // One click handler serves whichever views currently hold the left, center and right
        // roles; the tapped view's tag names the requested mode. A change from away straight to
        // home is refused unless the flavor allows it.
        mModeButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentModeTextview.getText().equals(TAG_ARM) && v.getTag().equals(TAG_HOME)) {
                    if (!FlavorFactory.getFlavorInstance().isAllowArmToHome()) {
                        DialogUtils.INSTANCE.showCommonDialog(requireContext(), getString(R.string.v2_mg_op_not_allowed_system_armed));
                        return;
                    }
                }

                // With a fingerprint login, a stored PIN for the shown area is sent directly when
                // fingerprint use is on for that area, skipping the PIN pad. The map key is the
                // 0-based index, so area 2 looks up "1". Otherwise the PIN pad is shown.
                if (GlobalInfo.INSTANCE.getSIsFingerprintLogin()) {
                    HashMap<String, String> bioMap = getBioAreaPincode();

                    int areaIndex = mCurrentAreaShown - 1;
                    String areaKey = String.valueOf(areaIndex);
                    String bioPincode = valueToStringOrEmpty(bioMap, areaKey);

                    if (!bioPincode.equals("") && mBioActived) {
                        doVerifyingPincode(String.valueOf(mCurrentAreaShown), v, bioPincode, false);
                    } else {
                        showPinCodeUI(v);
                    }
                } else {
                    showPinCodeUI(v);
                }
            }
        };

        // Draws the disarm layout and wires the button listeners before any panel data arrives;
        // the first status update then redraws from the real mode.
        updateModeButtons(TAG_DISARM);

        // The learned-area flavor shows buttons only for areas that have devices; the other
        // listener builds them from the panel's area list.
        if(FlavorFactory.getFlavorInstance().isShowingAreaByLearned()) {
            setMPanelStatusListener(new PanelStatusListenerShowAreaByLearned(this));
        } else {
            setMPanelStatusListener(new PanelStatusListener(this));
        }

        return fragmentView;
    }

    /**
     * Either coarse or fine location counts as granted; only when neither is granted are both
     * requested together.
     */
    protected void requestLocationPermission() {
        WeakReference<Context> mContext = new WeakReference<Context>(getContext());
        boolean granted = PermissionUtils.Companion.isGranted(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                PermissionUtils.Companion.isGranted(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
        if (!granted) {
            ArrayList<String> list = new ArrayList<String>();
            list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            list.add(Manifest.permission.ACCESS_FINE_LOCATION);
            PermissionUtils.Companion.requestPermissions(new WeakReference<Activity>(getActivity()), list, Constants.PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    /**
     * The SOS image must be held for 3000 ms to fire. ACTION_DOWN schedules the trigger on the
     * main looper, and ACTION_UP or ACTION_CANCEL before then removes it. Returning true claims
     * the gesture, so its later events keep reaching this listener.
     */
    protected void initSOSButton(View fragmentView) {
        Handler handler = new Handler(Looper.getMainLooper());

        // Posts a panel trigger for the area shown when the hold completes; the reply's sequence
        // number ties the following GPS event to this trigger.
        final Runnable triggerRunnable = new Runnable() {
            @Override
            public void run() {

                // Report trigger is pressed
                mApiCommandSender.doPostPanelTrigger(mCurrentAreaShown, true, new ApiCommandSender.OnSendCommandListener() {
                    @Override
                    public void onPreExecute() {

                    }

                    @Override
                    public void onResponse(JSONObject jsonResponse, CommandFragment fragment) {
                        // seqNum stays null when the reply is not OK or lacks data.seq_num; the
                        // GPS event is still sent, only without that link.
                        String seqNum = null;
                        boolean resOK = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(jsonResponse);
                        if(resOK) {
                            try {
                                UIHelper.INSTANCE.showToast(getString(R.string.v2_mg_help_sent));
                                JSONObject data = jsonResponse.getJSONObject("data");
                                seqNum = data.getString("seq_num");
                            } catch (JSONException je) {
                                Helper.logExecptionStackTrace(je);
                            }
                        }

                        final String finalSeqNum = seqNum;

                        // Send GPS event with the last known location, if any
                        LocationService.INSTANCE.getLastLocationIfApiAvailable(new Function2<Location, Exception, Unit>() {
                            @Override
                            public Unit invoke(Location location, Exception e) {
                                // Latitude and longitude stay null when no last location is known;
                                // the event is sent either way.
                                Double longtitude = null, latitude = null;
                                if(location != null) {
                                    latitude = location.getLatitude();
                                    longtitude = location.getLongitude();
                                }

                                // The timestamp is in whole seconds: 12,345,678 ms becomes
                                // "12345".
                                mApiCommandSender.doPostEventEvent(null, null, CidEvent.GPS.getCode(), "0", GlobalInfo.INSTANCE.getSMacID(), latitude, longtitude, String.valueOf(System.currentTimeMillis() / 1000), false, finalSeqNum, true, null);

                                return Unit.INSTANCE;
                            }
                        });
                    }

                    @Override
                    public void onErrorResponse(VolleyError error, CommandFragment fragment, String refreshToken) {

                    }
                });
            }
        };

        ImageView sosImageView = fragmentView.findViewById(R.id.sos_image_view);
        sosImageView.setVisibility(View.VISIBLE);
        sosImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        handler.postDelayed(triggerRunnable, 3000);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Remove runnable handler
                        handler.removeCallbacks(triggerRunnable);
                        break;
                }

                return true;
            }
        });
    }

    public int getCurrentAreaShown() {
        return mCurrentAreaShown;
    }

    /**
     * The contains check keeps one listener from being registered twice, so each area change calls
     * it once.
     */
    public void addOnAreaChangedListener(AreaChangedListener listener) {
        if (!mAreaChangedListeners.contains(listener)) {
            mAreaChangedListeners.add(listener);
        }
    }

    /**
     * Clears every registered listener; area changes after this notify nobody until new ones are
     * added.
     */
    public void removeAllOnAreaChangedListener() {
        mAreaChangedListeners.clear();
    }

    /**
     * More than two areas switch to the spinner. Otherwise the first mNumberOfAreas children of
     * the area block become buttons, built only once because of the mAreas null check; a count of
     * zero, or one above the child count, builds nothing. Example: two areas show children 0 and
     * 1, and child 1 gets the right-edge background.
     */
    private void updateAreaUI() {
        int numberOfAreas = mNumberOfAreas;

        if (numberOfAreas > 2) {
            initAreaSpinner(numberOfAreas);
        } else {
            if (mAreasBlock != null && mAreas == null) {
                // Get mTextview from specified layout
                int childCount = mAreasBlock.getChildCount();

                if (numberOfAreas > 0 && numberOfAreas <= childCount) {
                    mAreas = new ArrayList<>();

                    for (int i = 0; i < numberOfAreas; i++) {

                        mAreasBlock.getChildAt(i).setVisibility(View.VISIBLE);

                        // Add mTextview to area list
                        mAreas.add(new AreaTextview(i + 1, (TextView) mAreasBlock.getChildAt(i)));

                        // Reset right-button styles
                        if (i == numberOfAreas - 1 && numberOfAreas != 1) {
                            mAreas.get(i).mTextview.setBackground(ActivityCompat.getDrawable(getContext(), R.drawable.selector_home_area_button_right));
                        }
                    }

                    // Update style of button if we have just one
                    if (numberOfAreas == 1) {
                        // A lone area gets the centered background but is then hidden, so a
                        // single-area panel shows no area selector.
                        mAreas.get(0).mTextview.setBackground(ActivityCompat.getDrawable(getContext(), R.drawable.selector_home_area_button_center));
                        mAreas.get(0).mTextview.setVisibility(View.GONE);
                    }

                    // A tap clears every selection, selects the tapped button, takes its area
                    // number, redraws the mode buttons for that area and then notifies each
                    // listener.
                    for (int i = 0; i < numberOfAreas; i++) {
                        final int selfIndex = i;
                        mAreas.get(i).mTextview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                for (int i = 0; i < numberOfAreas; i++) {
                                    mAreas.get(i).mTextview.setSelected(false);
                                }

                                mAreas.get(selfIndex).mTextview.setSelected(true);
                                mCurrentAreaShown = mAreas.get(selfIndex).mArea;
                                updateModeUI();

                                for (AreaChangedListener listener : mAreaChangedListeners) {
                                    listener.onAreaChanged(mCurrentAreaShown);
                                }
                            }
                        });
                    }

                    // The first button starts selected, matching mCurrentAreaShown of 1.
                    mAreas.get(0).mTextview.setSelected(true);
                }
            }

            // Non-empty names from the last area reply replace the default captions, matched by
            // list position.
            if ((mAreasBlock != null) && (mAreaNames != null)) {
                //  Show area name.
                for (int i = 0; i < mAreaNames.size(); i++) {
                    if (!mAreaNames.get(i).getAreaName().equals("")) {
                        mAreas.get(i).mTextview.setText(mAreaNames.get(i).getAreaName());
                    }
                }
            }
        }
    }

    /**
     * Builds the area buttons once, keeping only areas with at least one device in DevicesCenter.
     * Each button keeps its real area number, so list position and area can differ: with areas 1
     * and 2 and devices only in area 2, one button is shown and its mArea is 2. The loop covers
     * mNumberOfAreas positions, which doGetPanelArea does not update on this path.
     */
    private void updateAreaUIByLearned() {
        PanelCenter.Companion.getInstace().getPanel();
        DevicesCenter devicesCenter = DevicesCenter.getInstace();

        if (mAreasBlock != null && mAreas == null) {
            int numberOfAreas = mNumberOfAreas;
            // Get mTextview from specified layout
            int childCount = mAreasBlock.getChildCount();

            if (numberOfAreas > 0 && numberOfAreas <= childCount) {
                mAreas = new ArrayList<>();

                for (int i = 0; i < numberOfAreas; i++) {
                    int area = i + 1;
                    if(devicesCenter.getDevicesByArea(String.valueOf(area)).size() > 0) {
                        mAreasBlock.getChildAt(i).setVisibility(View.VISIBLE);

                        // Add mTextview to area list
                        mAreas.add(new AreaTextview(area, (TextView) mAreasBlock.getChildAt(i)));
                    } else {
                        mAreasBlock.getChildAt(i).setVisibility(View.GONE);
                    }
                }

                // Reset styles
                if (mAreas.size() == 1) {
                    mAreas.get(mAreas.size() - 1).mTextview.setBackground(ActivityCompat.getDrawable(getContext(), R.drawable.selector_home_area_button_only_one));
                } else if (mAreas.size() > 1) {
                    mAreas.get(mAreas.size() - 1).mTextview.setBackground(ActivityCompat.getDrawable(getContext(), R.drawable.selector_home_area_button_right));
                }

                // Same tap handling as updateAreaUI, but bounded by the number of buttons built
                // rather than by the area count.
                for (int i = 0; i < mAreas.size(); i++) {
                    final int selfIndex = i;
                    mAreas.get(i).mTextview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for (int i = 0; i < mAreas.size(); i++) {
                                mAreas.get(i).mTextview.setSelected(false);
                            }

                            mAreas.get(selfIndex).mTextview.setSelected(true);
                            mCurrentAreaShown = mAreas.get(selfIndex).mArea;
                            updateModeUI();

                            for (AreaChangedListener listener : mAreaChangedListeners) {
                                listener.onAreaChanged(mCurrentAreaShown);
                            }
                        }
                    });
                }

                // All areas may lack devices, leaving the list empty and nothing to select.
                if (!mAreas.isEmpty()) {
                    mAreas.get(0).mTextview.setSelected(true);
                }
            }
        }

        // Redraws only while the left button has a click listener; the change methods clear those
        // listeners, so a refresh never lands in the middle of a rotation.
        if (mLeftButton.hasOnClickListeners()) {
            updateModeUI();
        }
    }

    /**
     * Labels come from the last reply's area names, or "Area N" via the default locale when a name
     * is empty; index 2 with no name gives "Area 3". Count and names come from the same reply
     * array in doGetPanelArea, so one name exists per area. The first call hides every area button
     * and installs the adapter and selection listener; later calls only swap the labels.
     */
    private void initAreaSpinner(int numberOfAreas) {
        ArrayList<String> areas = new ArrayList<>();

        for (int i = 0; i < numberOfAreas; i++) {
            if (mAreaNames.get(i).getAreaName().equals("")) {
                areas.add(String.format(Locale.getDefault(), "%s %d", getString(R.string.v2_area), (i + 1)));
            } else {
                areas.add(mAreaNames.get(i).getAreaName());
            }
        }

        if (mAreasBlock != null) {
            if (mAreaSpinnerAdapter == null) {
                for (int i = 0; i < mAreasBlock.getChildCount(); i++) {
                    mAreasBlock.getChildAt(i).setVisibility(View.GONE);
                }

                mAreaSpinnerAdapter = new AreaSpinnerAdapter(requireContext(), R.layout.spinner_multi_area_text, android.R.id.text1, areas);
                mAreaSpinner.setAdapter(mAreaSpinnerAdapter);
                mAreaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            // Spinner position 0 is area 1.
                            mCurrentAreaShown = position + 1;
                            updateModeUI();

                            for (AreaChangedListener listener : mAreaChangedListeners) {
                                listener.onAreaChanged(mCurrentAreaShown);
                            }
                        } catch (NumberFormatException nfe) {
                            Helper.logExecptionStackTrace(nfe);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                mAreaSpinner.setVisibility(View.VISIBLE);
            } else {
                mAreaSpinnerAdapter.setData(areas);
            }
        }
    }

    /**
     * Starts the rotation that brings the left button into the center, then removes every click
     * and touch listener and hides the mode captions. Nothing can be tapped until the animation's
     * end handler calls updateModeButtons, which restores the listeners and re-enables area
     * selection.
     */
    private void changeModeForLeftButton() {

        shiftRight(mLeftButton, mCenterButton, mRightButton);

        mLeftButton.setOnClickListener(null);
        mLeftButton.setOnTouchListener(null);
        mRightButton.setOnClickListener(null);
        mRightButton.setOnTouchListener(null);
        mCenterButton.setOnClickListener(null);
        mCenterButton.setOnTouchListener(null);
        mCurrentModeTextview.setVisibility(View.INVISIBLE);

        if (mLeftModeTextview != null) {
            mLeftModeTextview.setVisibility(View.INVISIBLE);
        }
        if (mRightModeTextview != null) {
            mRightModeTextview.setVisibility(View.INVISIBLE);
        }
        setAreasEnabled(false); // disabling of area selection while pending
    }

    /**
     * Mirror of changeModeForLeftButton: the right button rotates into the center, and taps stay
     * blocked until the animation ends.
     */
    private void changeModeForRightButton() {
        shiftLeft(mLeftButton, mCenterButton, mRightButton);
        mLeftButton.setOnClickListener(null);
        mLeftButton.setOnTouchListener(null);
        mRightButton.setOnClickListener(null);
        mRightButton.setOnTouchListener(null);
        mCenterButton.setOnClickListener(null);
        mCenterButton.setOnTouchListener(null);
        mCurrentModeTextview.setVisibility(View.INVISIBLE);

        if (mLeftModeTextview != null) {
            mLeftModeTextview.setVisibility(View.INVISIBLE);
        }
        if (mRightModeTextview != null) {
            mRightModeTextview.setVisibility(View.INVISIBLE);
        }
        setAreasEnabled(false); // disabling of area selection while pending
    }

    /**
     * The flavor picks the PIN pad layout. The first two layouts use the fixed four-digit pad, as
     * an AlertDialog or as a full-screen transparent Dialog; the third uses the variable-length
     * pad. Any other layout id leaves dialog null, and nothing is shown. Dialogs go into the
     * inherited dialog list and close with back but not with an outside touch.
     */
    private void showPinCodeUI(View v) {
        final int pinCodeLayout = FlavorFactory.getFlavorInstance().pinCodeLayoutResourceID();

        LayoutInflater factory = getActivity().getLayoutInflater();
        View pincodeView = factory.inflate(pinCodeLayout, null);
        Dialog dialog = null;

        switch (pinCodeLayout) {
            case R.layout.fragment_pin_code: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
                builder.setView(pincodeView);
                dialog = builder.create();

                initPinCodeUI(pincodeView, dialog, v);
                break;
            }

            case R.layout.fragment_pin_code_1: {
                dialog = new Dialog(this.getContext());
                dialog.setContentView(pincodeView);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                Objects.requireNonNull(dialog.getWindow()).setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                initPinCodeUI(pincodeView, dialog, v);
                break;
            }

            case R.layout.fragment_pin_code_2: {
                dialog = new Dialog(this.getContext(), android.R.style.Theme_Translucent_NoTitleBar);
                dialog.setContentView(pincodeView);
                Objects.requireNonNull(dialog.getWindow()).setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                initPinCodeUI2(pincodeView, dialog, v);
                break;
            }
        }

        if (dialog != null) {
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            getMDialogs().add(dialog);
            dialog.show();
        }
    }

    /**
     * Fixed-length pad: each digit fills the next of four bullets, B erases the last digit and
     * empties its bullet, and C closes the dialog. When the fourth digit lands, verification is
     * handed to VerifyingPincodeTimerTask, which also dismisses the dialog.
     */
    private void initPinCodeUI(View pincodeView, Dialog dialog, View v) {
        final ImageView bc1 = pincodeView.findViewById(R.id.bullet1);
        final ImageView bc2 = pincodeView.findViewById(R.id.bullet2);
        final ImageView bc3 = pincodeView.findViewById(R.id.bullet3);
        final ImageView bc4 = pincodeView.findViewById(R.id.bullet4);
        final ImageView[] bullets = new ImageView[4];
        bullets[0] = bc1;
        bullets[1] = bc2;
        bullets[2] = bc3;
        bullets[3] = bc4;

        final TextView b1 = pincodeView.findViewById(R.id.button1);
        final TextView b2 = pincodeView.findViewById(R.id.button2);
        final TextView b3 = pincodeView.findViewById(R.id.button3);
        final TextView b4 = pincodeView.findViewById(R.id.button4);
        final TextView b5 = pincodeView.findViewById(R.id.button5);
        final TextView b6 = pincodeView.findViewById(R.id.button6);
        final TextView b7 = pincodeView.findViewById(R.id.button7);
        final TextView b8 = pincodeView.findViewById(R.id.button8);
        final TextView b9 = pincodeView.findViewById(R.id.button9);
        final TextView b10 = pincodeView.findViewById(R.id.button0);
        final TextView b11 = pincodeView.findViewById(R.id.buttonC);
        final ImageView b12 = pincodeView.findViewById(R.id.buttonB);

        View.OnClickListener l = new View.OnClickListener() {

            private String code = "";
            // Points at the next bullet to fill; it starts at bullets[0] because the code is
            // empty.
            private ImageView currentBullet = bullets[code.length()];

            @Override
            public void onClick(View bv) {
                if (bv == b1 && code.length() < bullets.length) code = code + "1";
                else if (bv == b2 && code.length() < bullets.length) code = code + "2";
                else if (bv == b3 && code.length() < bullets.length) code = code + "3";
                else if (bv == b4 && code.length() < bullets.length) code = code + "4";
                else if (bv == b5 && code.length() < bullets.length) code = code + "5";
                else if (bv == b6 && code.length() < bullets.length) code = code + "6";
                else if (bv == b7 && code.length() < bullets.length) code = code + "7";
                else if (bv == b8 && code.length() < bullets.length) code = code + "8";
                else if (bv == b9 && code.length() < bullets.length) code = code + "9";
                else if (bv == b10 && code.length() < bullets.length) code = code + "0";
                else if (bv == b11) dialog.dismiss();
                else if (bv == b12 && code.length() > 0) {
                    // Example: with "12" entered, B points currentBullet at bullets[1], trims the
                    // code to "1" and empties that bullet, which is the next one to fill.
                    currentBullet = bullets[code.length() - 1];
                    code = code.substring(0, code.length() - 1);
                    currentBullet.setImageResource(R.drawable.pw_input);
                }

                // After a digit tap, marks the current bullet as filled and moves to the next one,
                // staying on the last bullet once all four are full.
                if (code.length() <= bullets.length) {
                    if (bv != b11 && bv != b12) {
                        currentBullet.setImageResource(R.drawable.pw_inputted);
                        if (code.length() < bullets.length)
                            currentBullet = bullets[code.length()];
                    }
                }

                // A full code goes to the timer task together with the mode button v captured when
                // the pad opened.
                if (code.length() == bullets.length) {
                    UIHelper.scheduleOnce(new VerifyingPincodeTimerTask(ModeChangeFragment.this, dialog, v, code), 1);
                }

                LogUtils.INSTANCE.v("climax.4secure", "[PINCODE] code length = " + code.length());
            }
        };

        b1.setOnClickListener(l);
        b2.setOnClickListener(l);
        b3.setOnClickListener(l);
        b4.setOnClickListener(l);
        b5.setOnClickListener(l);
        b6.setOnClickListener(l);
        b7.setOnClickListener(l);
        b8.setOnClickListener(l);
        b9.setOnClickListener(l);
        b10.setOnClickListener(l);
        b11.setOnClickListener(l);
        b12.setOnClickListener(l);
    }

    /**
     * Variable-length pad: digits go into a field whose soft keyboard is suppressed, up to the
     * flavor's pincodeDigits. B acts as submit and is usable only from 4 digits up; the clear
     * image empties the code and disables B again; C closes the dialog. Example: with
     * pincodeDigits 6, B becomes usable after the fourth digit, and digits after the sixth are
     * ignored.
     */
    private void initPinCodeUI2(View pincodeView, Dialog dialog, View v) {
        final EditText pinCodeEditText = pincodeView.findViewById(R.id.pin_code_edit_text);
        pinCodeEditText.setShowSoftInputOnFocus(false);

        final ImageView clearPinCodeImageView = pincodeView.findViewById(R.id.pin_code_clear_image_view);

        final TextView b1 = pincodeView.findViewById(R.id.button1);
        final TextView b2 = pincodeView.findViewById(R.id.button2);
        final TextView b3 = pincodeView.findViewById(R.id.button3);
        final TextView b4 = pincodeView.findViewById(R.id.button4);
        final TextView b5 = pincodeView.findViewById(R.id.button5);
        final TextView b6 = pincodeView.findViewById(R.id.button6);
        final TextView b7 = pincodeView.findViewById(R.id.button7);
        final TextView b8 = pincodeView.findViewById(R.id.button8);
        final TextView b9 = pincodeView.findViewById(R.id.button9);
        final TextView b10 = pincodeView.findViewById(R.id.button0);
        final TextView b11 = pincodeView.findViewById(R.id.buttonC);
        final TextView b12 = pincodeView.findViewById(R.id.buttonB);
        // Submit stays off until the minimum of four digits is reached.
        b12.setEnabled(false);

        View.OnClickListener l = new View.OnClickListener() {

            private String code = "";
            private final int pinCodeDigitsMin = 4;
            private final int pinCodeDigits = FlavorFactory.getFlavorInstance().pincodeDigits();

            @Override
            public void onClick(View bv) {
                if (bv == b1 && code.length() < pinCodeDigits) code = code + "1";
                else if (bv == b2 && code.length() < pinCodeDigits) code = code + "2";
                else if (bv == b3 && code.length() < pinCodeDigits) code = code + "3";
                else if (bv == b4 && code.length() < pinCodeDigits) code = code + "4";
                else if (bv == b5 && code.length() < pinCodeDigits) code = code + "5";
                else if (bv == b6 && code.length() < pinCodeDigits) code = code + "6";
                else if (bv == b7 && code.length() < pinCodeDigits) code = code + "7";
                else if (bv == b8 && code.length() < pinCodeDigits) code = code + "8";
                else if (bv == b9 && code.length() < pinCodeDigits) code = code + "9";
                else if (bv == b10 && code.length() < pinCodeDigits) code = code + "0";
                else if (bv == b11) dialog.dismiss();
                else if (bv == b12 && code.length() >= pinCodeDigitsMin && code.length() <= pinCodeDigits) {
                    // The code is submitted only while its length is within the allowed range;
                    // otherwise the tap does nothing.
                    UIHelper.scheduleOnce(new VerifyingPincodeTimerTask(ModeChangeFragment.this, dialog, v, code), 1);
                } else if (bv == clearPinCodeImageView) {
                    pinCodeEditText.getText().clear();
                    code = "";
                    b12.setEnabled(false);
                }

                // The field is redrawn from code after digit and clear taps; C and B leave it as
                // it is.
                if (bv != b11 && bv != b12) {
                    pinCodeEditText.setText(code);
                }
                // Only the clear image turns submit off again; reaching a valid length turns it
                // on.
                if (code.length() >= pinCodeDigitsMin && code.length() <= pinCodeDigits) {
                    b12.setEnabled(true);
                }
            }
        };

        b1.setOnClickListener(l);
        b2.setOnClickListener(l);
        b3.setOnClickListener(l);
        b4.setOnClickListener(l);
        b5.setOnClickListener(l);
        b6.setOnClickListener(l);
        b7.setOnClickListener(l);
        b8.setOnClickListener(l);
        b9.setOnClickListener(l);
        b10.setOnClickListener(l);
        b11.setOnClickListener(l);
        b12.setOnClickListener(l);
        clearPinCodeImageView.setOnClickListener(l);
    }

    /**
     * Reads from the preferences file named by the last-GCM-id key. The key prefix is the
     * decrypted fingerprint binding user followed by the panel MAC id. The flag key adds the
     * 0-based index of the shown area and sets mBioActived, while the prefix alone holds a JSON
     * object mapping area index strings to PINs. An absent or empty JSON string gives an empty
     * map.
     */
    private HashMap<String, String> getBioAreaPincode() {
        final String LAST_GCM_ID_FILE = GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID();
        final SharedPreferences prefs = getActivity().getSharedPreferences(LAST_GCM_ID_FILE, Context.MODE_PRIVATE);

        SharedPreferencesHelper helper = new SharedPreferencesHelper(getContext());
        String bindingUser = Objects.toString(AES128Chiper.Companion.decrypt(helper.getFingerprintBindingUser("")), "");
        String macAddress = GlobalInfo.INSTANCE.getSMacID();
        // The flag is read for the area shown now, whatever area the caller later asks the map
        // about.
        mBioActived = prefs.getBoolean(bindingUser + macAddress + String.valueOf(mCurrentAreaShown - 1), false);

        final String JSON_STATE_KEY = bindingUser + macAddress;
        String areaBioPinJson = prefs.getString(JSON_STATE_KEY, "");

        HashMap<String, String> areaBioPin = new HashMap<>();

        if (!areaBioPinJson.equals("")) {
            Gson gson = new Gson();
            areaBioPin = gson.fromJson(areaBioPinJson, new TypeToken<HashMap<String, String>>() {
            }.getType());
        }

        return areaBioPin;
    }

    /**
     * Missing keys give "" rather than null, so callers can test equals("") to mean that no PIN is
     * stored.
     */
    private String valueToStringOrEmpty(Map<String, ?> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : value.toString();
    }

    /**
     * Sends PANEL_MODE_POST for the given 1-based area with the mode named by the button's tag,
     * then reacts to the reply; isBypassed is true only for the resend after ByPassActivity. The
     * tag is recorded now as targetMode because updateModeButtons retags the views, and the
     * success path runs only if v still carries that tag when the reply arrives.
     */
    private void doVerifyingPincode(String area, View v, String PIN, Boolean isBypassed) {
        final String targetMode = v.getTag().toString();

        String mode;
        if (v.getTag().equals(TAG_HOME)) {
            mode = Panel.Companion.getHOME();
        } else if (v.getTag().equals(TAG_ARM)) {
            mode = Panel.Companion.getARM();
        } else {
            mode = Panel.Companion.getDISARM();
        }

        JSONObject data = new JSONObject();

        HashMap<String, String> areaBioPin = getBioAreaPincode();

        int areaIndex = Integer.valueOf(area) - 1;

        // A stored fingerprint PIN for this area replaces the PIN passed in when fingerprint use
        // is on.
        String PIN_BIO = valueToStringOrEmpty(areaBioPin, String.valueOf(areaIndex));

        try {
            data.put("area", area);
            data.put("mode", mode);

            if (!PIN_BIO.equals("") && mBioActived) {
                data.put("pincode", PIN_BIO);
            } else {
                data.put("pincode", PIN);
            }

            // format is "1" when the flavor supports one-time bypass; the bypass field is added
            // only on the resend.
            if (FlavorFactory.getFlavorInstance().isSupportOneTimeBypass()) {
                data.put("format", "1");
            } else {
                data.put("format", "0");
            }

            if (isBypassed) {
                data.put("bypass", "1");
            }
        } catch (JSONException je) {
            Helper.logExecptionStackTrace(je);
        }

        // Both listeners are built with this fragment and get it back as the fragment argument,
        // which the handlers cast to work on that instance.
        sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_MODE_POST(), GlobalInfo.INSTANCE.getSToken(), data,
                new VolleyResponseListener(this, true) {
                    @Override
                    public void onResponseExecute(JSONObject responses, CommandFragment fragment) {
                        boolean resOK = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responses);
                        ModeChangeFragment mcf= (ModeChangeFragment) fragment;

                        // A successful reply for the center button, which is clickable only when
                        // disarmed, matches neither branch and starts no rotation.
                        if (resOK && v.getTag().equals(targetMode)) {
                            if (v == ((ModeChangeFragment) fragment).mLeftButton) {
                                bShiftLeft = true;

                                // The exit delay comes from the stored area info of the shown
                                // area: 0 for disarm, away_exit_delay for away, home_exit_delay
                                // for home. A positive delay defers the rotation to afterLoading
                                // and passes the value unchanged to startLoading. With no delay,
                                // or when the entry or key is missing, the rotation runs at once.
                                JSONArray areas = GlobalInfo.INSTANCE.getSAreaInfo();
                                try {
                                    JSONObject areaThis = areas.getJSONObject(mCurrentAreaShown - 1);
                                    int delay;
                                    if (v.getTag().equals(TAG_DISARM)) {
                                        delay = 0;
                                    } else if (v.getTag().equals(TAG_ARM)) {
                                        delay = areaThis.getInt("away_exit_delay");
                                    } else {
                                        delay = areaThis.getInt("home_exit_delay");
                                    }
                                    if (delay > 0) {
                                        if (m_HomeFragment != null) {
                                            bLoading = true;
                                            mLoadingArea = mCurrentAreaShown;
                                            ((HomeFragment) m_HomeFragment).startLoading(delay);
                                        }
                                    } else {
                                        mcf.changeModeForLeftButton();
                                    }
                                } catch (JSONException e) {
                                    mcf.changeModeForLeftButton();
                                    e.printStackTrace();
                                }
                            } else if (v == ((ModeChangeFragment) fragment).mRightButton) {
                                // Same exit-delay handling for the right button, recording that
                                // the right rotation is the one to play later.
                                bShiftLeft = false;
                                JSONArray areas = GlobalInfo.INSTANCE.getSAreaInfo();
                                try {
                                    JSONObject areaThis = areas.getJSONObject(mCurrentAreaShown - 1);
                                    int delay;
                                    if (v.getTag().equals(TAG_DISARM)) {
                                        delay = 0;
                                    } else if (v.getTag().equals(TAG_ARM)) {
                                        delay = areaThis.getInt("away_exit_delay");
                                    } else {
                                        delay = areaThis.getInt("home_exit_delay");
                                    }
                                    if (delay > 0) {
                                        if (m_HomeFragment != null) {
                                            bLoading = true;
                                            mLoadingArea = mCurrentAreaShown;
                                            ((HomeFragment) m_HomeFragment).startLoading(delay);
                                        }
                                    } else {
                                        mcf.changeModeForRightButton();
                                    }
                                } catch (JSONException e) {
                                    mcf.changeModeForRightButton();
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // For a refused change with code "996", the message gets a line break
                            // after each ": " and "; ". Example: "Faults: Door; Window" becomes
                            // "Faults:\nDoor;\nWindow".
                            String response_code = "", response_msg = "";
                            try {
                                response_code = responses.getString("code");
                                response_msg = responses.getString("message");
                            } catch (JSONException je) {
                                Helper.logExecptionStackTrace(je);
                            }

                            if (response_code.equals("996")) {
                                if (response_msg.contains(": ")) {
                                    response_msg = response_msg.replace(": ", ":\n");
                                }

                                if (response_msg.contains("; ")) {
                                    response_msg = response_msg.replace("; ", ";\n");
                                }

                                DialogUtils.INSTANCE.showCommonDialog(getContext(), response_msg);
                            }
                        }
                    }
                },
                new VolleyErrorListener(this, true, HomePortalCommands.INSTANCE.getPANEL_MODE_POST()) {
                    @Override
                    public void onErrorExecute(VolleyError error, CommandFragment fragment) {
                        // Errors are handled only for a base URL containing "v2". HTTP 400 bodies
                        // are parsed for the panel's code. Any other status, or no response at
                        // all, shows the timeout message. A 400 without a body shows nothing.
                        if (UIHelper.INSTANCE.getResString(R.string.base_url).contains("v2")) {
                            ModeChangeFragment ff = (ModeChangeFragment) fragment;

                            if (error.networkResponse != null && error.networkResponse.statusCode == 400) {
                                if (error.networkResponse.data != null) {
                                    try {
                                        String body = new String(error.networkResponse.data, StandardCharsets.UTF_8);

                                        // Parsing error message
                                        Gson gson = new Gson();
                                        // Recognized codes: 996 is a change blocked by faults, 995
                                        // shows the generic fault message, 992 a wrong PIN and 997
                                        // a timeout; other codes show nothing.
                                        Map<String, Object> bodyJson = gson.fromJson(body, new TypeToken<Map<String, Object>>() {
                                        }.getType());

                                        if (bodyJson != null) {
                                            LogUtils.INSTANCE.d("climax.4secure", "[ModeChangeFragment][doVerifyingPincode] body json = " + bodyJson);

                                            if (bodyJson.containsKey("code")) {
                                                String errorCode = (String) bodyJson.get("code");
                                                String message = (String) bodyJson.get("message");
                                                String panelCode = (String) bodyJson.get("panelCode");

                                                if (errorCode.equals("996")) {
                                                    // Show faults on case of mode change is blocked
                                                    ArrayList<String> faultList = new ArrayList<>();

                                                    if (bodyJson.containsKey("data")) {
                                                        try {
                                                            // The "data" value is taken as the fault list; if it
                                                            // has another type, the cast fails, the error is
                                                            // logged and the list stays empty, which sends
                                                            // showFaultsDialog to its plain-message branch.
                                                            faultList = (ArrayList<String>) bodyJson.get("data");
                                                        } catch (ClassCastException cce) {
                                                            Helper.logExecptionStackTrace(cce);
                                                        }
                                                    }

                                                    // XML version 2 always shows the faults. Version 3
                                                    // reads panelCode: "29" shows the faults and "83"
                                                    // means a wrong PIN. Other versions and codes show
                                                    // nothing. A missing panelCode makes requireNonNull
                                                    // throw, and the outer catch only logs it.
                                                    switch (GlobalInfo.INSTANCE.getSXML_Version()) {
                                                        case 2: {
                                                            showFaultsDialog(v, PIN, faultList, message);
                                                            break;
                                                        }

                                                        case 3: {
                                                            switch (Objects.requireNonNull(panelCode)) {
                                                                case "29": {
                                                                    // Show faults
                                                                    showFaultsDialog(v, PIN, faultList, message);
                                                                    break;
                                                                }

                                                                case "83": {
                                                                    // Wrong PIN code
                                                                    String msg = UIHelper.INSTANCE.getResString(R.string.v2_mg_pin_wrong);
                                                                    DialogUtils.INSTANCE.showCommonDialog(getContext(), msg);
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else if (errorCode.equals("995")) {
                                                    String msg = UIHelper.INSTANCE.getResString(R.string.v2_security_mode_change_fault);
                                                    DialogUtils.INSTANCE.showCommonDialog(getContext(), msg);
                                                } else if (errorCode.equals("992")) {
                                                    String msg = UIHelper.INSTANCE.getResString(R.string.v2_mg_pin_wrong);
                                                    DialogUtils.INSTANCE.showCommonDialog(getContext(), msg);
                                                } else if (errorCode.equals("997")) {
                                                    String msg = UIHelper.INSTANCE.getResString(R.string.v2_mg_action_timeout);
                                                    DialogUtils.INSTANCE.showCommonDialog(getContext(), msg);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                String msg2 = UIHelper.INSTANCE.getResString(R.string.v2_mg_action_timeout);
                                DialogUtils.INSTANCE.showCommonDialog(getContext(), msg2);
                            }
                        } else {
                            ModeChangeFragment ff = (ModeChangeFragment) fragment;


                        }
                    }
                },
                true, null);
    }

    /**
     * With one-time bypass supported and at least one fault, shows a warning dialog whose OK opens
     * ByPassActivity with the faults as "fault_array". The PIN and button are kept in fields for
     * the resend in onActivityResult. Otherwise the message is shown with a line break after each
     * ": " and "; ".
     */
    private void showFaultsDialog(View v, String PIN, ArrayList<String> faultList, String message) {
        if (FlavorFactory.getFlavorInstance().isSupportOneTimeBypass() && !faultList.isEmpty()) {
            String msg2 = UIHelper.INSTANCE.getResString(R.string.v2_mg_security_mode_change_fault_one_time_bypass);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            View view = getLayoutInflater().inflate(R.layout.dialog_warning_message, null);

            dialogBuilder.setView(view);
            Button btnOK = view.findViewById(R.id.ok_button);

            TextView title = view.findViewById(R.id.title);
            View dividerTitle = view.findViewById(R.id.separator_title);

            TextView msgBox2 = view.findViewById(R.id.text2);

            title.setVisibility(View.GONE);
            dividerTitle.setVisibility(View.GONE);
            msgBox2.setText(msg2);

            // Saved before the dialog opens, because onActivityResult gets neither the PIN nor the
            // button back from ByPassActivity.
            mFaultPinCode = PIN;
            mModeButton = v;

            Dialog oneTimeBypassDialog = dialogBuilder.create();

            oneTimeBypassDialog.setCancelable(true);
            oneTimeBypassDialog.setCanceledOnTouchOutside(false);

            getMDialogs().add(oneTimeBypassDialog);
            btnOK.setOnClickListener((view1) -> {
                Intent intent = ByPassActivity.newIntent(getContext());
                intent.putExtra("fault_array", faultList);
                startActivityForResult(intent, ONE_TIME_BYPASS_REQUEST);
                oneTimeBypassDialog.dismiss();
            });

            oneTimeBypassDialog.show();
        } else {
            String separator = "; ";

            if (message.contains(": ")) {
                message = message.replace(": ", ":\n");
            }

            if (message.contains(separator)) {
                message = message.replace(separator, ";\n");
            }

            DialogUtils.INSTANCE.showCommonDialog(getContext(), message);
        }
    }

    /**
     * On the first call, the three button rects are captured in screen coordinates and kept, with
     * the curve coefficient, as the fixed left, center and right slots for every later rotation.
     * An area index outside the panel's area count leaves the text empty, which updateModeButtons
     * draws as home.
     */
    private void updateModeUI() {
        if (bLoading) return;

        if (mCenterButtonRect == null) {
            mCenterButtonRect = new Rect();
            mLeftButtonRect = new Rect();
            mRightButtonRect = new Rect();

            mCenterButton.getGlobalVisibleRect(mCenterButtonRect);
            mLeftButton.getGlobalVisibleRect(mLeftButtonRect);
            mRightButton.getGlobalVisibleRect(mRightButtonRect);

            calculateCurveCoeff();
        }

        String currentModeText = "";
        Panel panel = PanelCenter.Companion.getInstace().getPanel();
        int areaIndex = mCurrentAreaShown - 1;

        if ((areaIndex >= 0) && areaIndex < panel.getMNumberOfAreas()) {
            Panel.PanelStatus panelArea = panel.getMAreaModes().get(areaIndex);
            String modeText = panelArea.getMMode();
            currentModeText = mapModeToResourceString(modeText);
        }

        mCurrentModeTextview.setText(currentModeText);

        LogUtils.INSTANCE.v("climax.4secure", "[MODECHANGE] read panel.area1Mode is " + currentModeText);

        updateModeButtons(currentModeText);
    }

    /**
     * The protocol mode (Panel.ARM, HOME or DISARM) of a button tag, as sent in PANEL_MODE_POST.
     */
    private String mapTagToMode(String tag) {
        if (TAG_HOME.equals(tag)) {
            return Panel.Companion.getHOME();
        } else if (TAG_ARM.equals(tag)) {
            return Panel.Companion.getARM();
        }
        return Panel.Companion.getDISARM();
    }

    /**
     * Any mode string other than ARM or DISARM maps to the home label.
     */
    private String mapModeToResourceString(String modeText) {
        if (modeText.equals(Panel.Companion.getARM())) {
            return TAG_ARM;
        } else if (modeText.equals(Panel.Companion.getDISARM())) {
            return TAG_DISARM;
        } else {
            return TAG_HOME;
        }
    }

    /**
     * The three layouts are rotations of one ring, HOME → DISARM → ARM → HOME, with the current
     * mode in the center; disarmed gives left HOME, center DISARM, right ARM. This keeps the
     * post-animation reassignment consistent: after shiftRight from disarm, the old left view
     * (HOME) is the center, and updateModeButtons(HOME) draws left ARM and right DISARM, where the
     * other two views went.
     */
    private void updateModeButtons(String currentModeText) {
        if (currentModeText.equals(TAG_DISARM)) {
            mLeftButton.setTag(TAG_HOME);
            mCenterButton.setTag(TAG_DISARM);
            mRightButton.setTag(TAG_ARM);
            mLeftButton.setImageResource(R.drawable.mode_home_off);
            mCenterButton.setImageResource(R.drawable.mode_disarm_on);
            mRightButton.setImageResource(R.drawable.mode_arm_off);
            mCurrentModeTextview.setVisibility(View.VISIBLE);
            mCurrentModeTextview.setTextColor(getResources().getColor(R.color.mode_change_disarm));
            mCurrentModeTextview.setText(TAG_DISARM);

            if (mLeftModeTextview != null) {
                mLeftModeTextview.setVisibility(View.VISIBLE);
                mLeftModeTextview.setText(TAG_HOME);
            }

            if (mRightModeTextview != null) {
                mRightModeTextview.setVisibility(View.VISIBLE);
                mRightModeTextview.setText(TAG_ARM);
            }
        } else if (currentModeText.equals(TAG_ARM)) {
            mLeftButton.setTag(TAG_DISARM);
            mCenterButton.setTag(TAG_ARM);
            mRightButton.setTag(TAG_HOME);
            mLeftButton.setImageResource(R.drawable.mode_disarm_off);
            mCenterButton.setImageResource(R.drawable.mode_arm_on);
            mRightButton.setImageResource(R.drawable.mode_home_off);
            mCurrentModeTextview.setVisibility(View.VISIBLE);
            mCurrentModeTextview.setTextColor(getResources().getColor(R.color.mode_change_arm));
            mCurrentModeTextview.setText(TAG_ARM);

            if (mLeftModeTextview != null) {
                mLeftModeTextview.setVisibility(View.VISIBLE);
                mLeftModeTextview.setText(TAG_DISARM);
            }

            if (mRightModeTextview != null) {
                mRightModeTextview.setVisibility(View.VISIBLE);
                mRightModeTextview.setText(TAG_HOME);
            }

        } else {
            mLeftButton.setTag(TAG_ARM);
            mCenterButton.setTag(TAG_HOME);
            mRightButton.setTag(TAG_DISARM);
            mLeftButton.setImageResource(R.drawable.mode_arm_off);
            mCenterButton.setImageResource(R.drawable.mode_home_on);
            mRightButton.setImageResource(R.drawable.mode_disarm_off);
            mCurrentModeTextview.setVisibility(View.VISIBLE);
            mCurrentModeTextview.setTextColor(getResources().getColor(R.color.mode_change_home));
            mCurrentModeTextview.setText(TAG_HOME);

            if (mLeftModeTextview != null) {
                mLeftModeTextview.setVisibility(View.VISIBLE);
                mLeftModeTextview.setText(TAG_ARM);
            }
            if (mRightModeTextview != null) {
                mRightModeTextview.setVisibility(View.VISIBLE);
                mRightModeTextview.setText(TAG_DISARM);
            }
        }

        // Press feedback: ACTION_DOWN shows the "on" image for the view's tag and ACTION_UP the
        // "off" one. Returning false lets the click listener still fire.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                ImageView iv = (ImageView) v;

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (iv.getTag().equals(TAG_ARM)) {
                        iv.setImageResource(R.drawable.mode_arm_on);
                    } else if (iv.getTag().equals(TAG_HOME)) {
                        iv.setImageResource(R.drawable.mode_home_on);
                    } else if (iv.getTag().equals(TAG_DISARM)) {
                        iv.setImageResource(R.drawable.mode_disarm_on);
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (iv.getTag().equals(TAG_ARM)) {
                        iv.setImageResource(R.drawable.mode_arm_off);
                    } else if (iv.getTag().equals(TAG_HOME)) {
                        iv.setImageResource(R.drawable.mode_home_off);
                    } else if (iv.getTag().equals(TAG_DISARM)) {
                        iv.setImageResource(R.drawable.mode_disarm_off);
                    }
                }
                return false;
            }
        };
        // The center button gets no press feedback and is clickable only while disarmed.
        mLeftButton.setOnTouchListener(touchListener);
        mCenterButton.setOnTouchListener(null);
        mRightButton.setOnTouchListener(touchListener);
        mLeftButton.setOnClickListener(mModeButtonClickListener);
        mRightButton.setOnClickListener(mModeButtonClickListener);

        // Set mode click listener of middle mode button
        if (currentModeText.equals(TAG_DISARM)) {
            mCenterButton.setOnClickListener(mModeButtonClickListener);
        } else {
            mCenterButton.setOnClickListener(null);
        }

        // Re-enables the area selection that the change methods disabled while a change was
        // pending.
        setAreasEnabled(true);
    }

    /**
     * Fits the parabola through the center and right slot centers. Example: a right center 200 px
     * to the right of and 50 px below the center gives k = 50 / 200² = 0.00125, so a button 100 px
     * from the center sits 12.5 px lower.
     */
    private void calculateCurveCoeff() {
        float dx = mRightButtonRect.exactCenterX() - mCenterButtonRect.exactCenterX();
        float dy = mRightButtonRect.exactCenterY() - mCenterButtonRect.exactCenterY();
        mCurveCoeff = dy / (dx * dx);
    }

    /**
     * Plays a 1000 ms rotation one slot to the right. The left view moves and scales into the
     * center slot, and the center view into the right slot. The right view leaves past the right
     * screen edge and comes back in at the left slot. Each frame moves X linearly with progress
     * and takes Y from the parabola at the view's current center, so the buttons ride a curve
     * through the center slot.
     */
    private void shiftRight(View leftVal, View centerVal, View rightVal) {
        // Get screen width
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float screenWidth = (float) metrics.widthPixels;

        // Animation progress from 0 to 1
        ValueAnimator translationAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        translationAnimator.setDuration(1000);
        final View left = leftVal;
        final View center = centerVal;
        final View right = rightVal;
        final float l2cTransX = mCenterButtonRect.exactCenterX() - mLeftButtonRect.exactCenterX();

        // Scale ratio between slots; a center slot 300 px wide and a left slot 200 px wide let the
        // left view grow to 1.5 by the end.
        final float l2cScale = (float) mCenterButtonRect.width() / (float) mLeftButtonRect.width();


        final float c2rTransX = mRightButtonRect.exactCenterX() - mCenterButtonRect.exactCenterX();

        final float c2rScale = (float) mRightButtonRect.width() / (float) mCenterButtonRect.width();


        // Total travel of the right view. Example: screen 1080, right slot left 800, width 200,
        // left slot left 80 gives 1080 − 800 + 200 + 80 = 560 px.
        final float r2lTransX = screenWidth - mRightButtonRect.left + (right.getWidth() + mLeftButtonRect.left);
        translationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private float firstPartTranslationX;
            private boolean outScreen = false;

            @Override
            public void onAnimationUpdate(ValueAnimator translationAnimator) {
                float nextStep = (float) translationAnimator.getAnimatedValue();
                float newTranslation;
                float newScale;

                // Translate left button
                newTranslation = nextStep * l2cTransX;

                // getX includes the current translation, so the curve is evaluated where the view
                // is this frame.
                float currentCenterX = left.getX() + left.getWidth() / 2.0f;
                float newTranslationY = mCenterButtonRect.exactCenterY() +
                        mCurveCoeff * (currentCenterX - mCenterButtonRect.exactCenterX()) * (currentCenterX - mCenterButtonRect.exactCenterX()) -
                        mLeftButtonRect.exactCenterY();

                left.setTranslationX(newTranslation);
                left.setTranslationY(newTranslationY);
                newScale = 1.0f + (l2cScale - 1.0f) * nextStep;
                left.setScaleX(newScale);
                left.setScaleY(newScale);

                // Translate center button
                newTranslation = nextStep * c2rTransX;

                currentCenterX = center.getX() + center.getWidth() / 2.0f;
                // The center view starts at the curve's vertex, so its Y offset is the curve term
                // alone; the two centerY terms cancel.
                newTranslationY = mCurveCoeff * (currentCenterX - mCenterButtonRect.exactCenterX()) * (currentCenterX - mCenterButtonRect.exactCenterX()) +
                        mCenterButtonRect.exactCenterY() -
                        mCenterButtonRect.exactCenterY();
                center.setTranslationX(newTranslation);
                center.setTranslationY(newTranslationY);
                newScale = 1.0f + (c2rScale - 1.0f) * nextStep;
                center.setScaleX(newScale);
                center.setScaleY(newScale);

                // Translate right button
                if (!outScreen) {
                    newTranslation = nextStep * r2lTransX;

                    currentCenterX = right.getX() + right.getWidth() / 2.0f;
                    newTranslationY = mCurveCoeff * (currentCenterX - mCenterButtonRect.exactCenterX()) * (currentCenterX - mCenterButtonRect.exactCenterX()) +
                            mCenterButtonRect.exactCenterY() -
                            mRightButtonRect.exactCenterY();

                    right.setTranslationX(newTranslation);
                    right.setTranslationY(newTranslationY);

                    // Once the right view passes the screen width, later frames subtract
                    // screenWidth plus its width, which wraps it to the left. With the example
                    // numbers it crosses after 280 px, and at progress 1 the translation is 560 −
                    // 1080 − 200 = −720, which puts its left edge at 800 − 720 = 80, the left
                    // slot.
                    if (!outScreen && screenWidth < right.getX()) {
                        outScreen = true;
                        firstPartTranslationX = newTranslation;
                    }
                } else {
                    newTranslation = nextStep * r2lTransX - screenWidth - right.getWidth();

                    currentCenterX = right.getX() + right.getWidth() / 2.0f;
                    newTranslationY = mCurveCoeff * (currentCenterX - mCenterButtonRect.exactCenterX()) * (currentCenterX - mCenterButtonRect.exactCenterX()) +
                            mCenterButtonRect.exactCenterY() -
                            mRightButtonRect.exactCenterY();
                    right.setTranslationX(newTranslation);
                    right.setTranslationY(newTranslationY);
                }
            }
        });


        translationAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Transforms are cleared because the views are placed from here on by layout
                // rules, not by translation.
                left.setScaleX(1.0f);
                left.setScaleY(1.0f);
                left.setTranslationX(0);
                left.setTranslationY(0);

                center.setScaleX(1.0f);
                center.setScaleY(1.0f);
                center.setTranslationX(0);
                center.setTranslationY(0);

                right.setScaleX(1.0f);
                right.setScaleY(1.0f);
                right.setTranslationX(0);
                right.setTranslationY(0);

                // Roles follow the views: the old right view becomes the left button, the old left
                // the center and the old center the right. The same three LayoutParams objects are
                // then re-pointed at the new center and handed to the views that now hold each
                // role.
                mLeftButton = (ImageView) rightVal;
                mCenterButton = (ImageView) leftVal;
                mRightButton = (ImageView) centerVal;

                mRightParams.removeRule(RelativeLayout.RIGHT_OF);
                mRightParams.addRule(RelativeLayout.RIGHT_OF, mCenterButton.getId());
                mLeftParams.removeRule(RelativeLayout.LEFT_OF);
                mLeftParams.addRule(RelativeLayout.LEFT_OF, mCenterButton.getId());
                mCenterButton.setLayoutParams(mCenterParams);
                mRightButton.setLayoutParams(mRightParams);
                mLeftButton.setLayoutParams(mLeftParams);

                // A null tag on the new center ends in a logged NullPointerException, and the
                // buttons are not redrawn.
                try {
                    updateModeButtons((String) mCenterButton.getTag());
                } catch (NullPointerException npe) {
                    Helper.logExecptionStackTrace(npe);
                }

                // Writes the new mode into the cached Panel for the shown area, so updateModeUI
                // shows it before the next poll confirms it.
                Panel panel = PanelCenter.Companion.getInstace().getPanel();
                int areaIndex = mCurrentAreaShown - 1;

                if ((areaIndex >= 0) && (areaIndex < panel.getMNumberOfAreas())) {
                    Panel.PanelStatus status = panel.getMAreaModes().get(areaIndex);
                    status.setMMode(mapTagToMode((String) mCenterButton.getTag()));
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        translationAnimator.start();
    }

    /**
     * Mirror of shiftRight over 1000 ms: the right view moves into the center slot, the center
     * view into the left slot, and the left view leaves past the left edge and comes back in at
     * the right slot.
     */
    private void shiftLeft(View leftVal, View centerVal, View rightVal) {
        // Get screen width
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float screenWidth = (float) metrics.widthPixels;

        // Animation progress from 0 to 1
        ValueAnimator translationAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        translationAnimator.setDuration(1000);
        final View left = leftVal;
        final View center = centerVal;
        final View right = rightVal;
        final float c2lTransX = mCenterButtonRect.exactCenterX() - mRightButtonRect.exactCenterX();

        final float c2lScale = (float) mCenterButtonRect.width() / (float) mRightButtonRect.width();


        final float l2cTransX = mLeftButtonRect.exactCenterX() - mCenterButtonRect.exactCenterX();

        final float l2cScale = (float) mLeftButtonRect.width() / (float) mCenterButtonRect.width();


        // Total leftward travel of the left view. With screen 1080, right slot left 800, width 200
        // and left slot left 80, it is 560 px.
        final float r2lTransX = screenWidth - mRightButtonRect.left + (left.getWidth() + mLeftButtonRect.left);
        translationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private float firstPartTranslationX;
            private boolean outScreen = false;

            @Override
            public void onAnimationUpdate(ValueAnimator translationAnimator) {
                float nextStep = (float) translationAnimator.getAnimatedValue();
                float newTranslation;
                float newScale;

                // Translate right button
                newTranslation = nextStep * c2lTransX;

                float currentCenterX = right.getX() + right.getWidth() / 2.0f;
                float newTranslationY = mCenterButtonRect.exactCenterY() +
                        mCurveCoeff * (currentCenterX - mCenterButtonRect.exactCenterX()) * (currentCenterX - mCenterButtonRect.exactCenterX()) -
                        mRightButtonRect.exactCenterY();

                right.setTranslationX(newTranslation);
                right.setTranslationY(newTranslationY);
                newScale = 1.0f + (c2lScale - 1.0f) * nextStep;
                right.setScaleX(newScale);
                right.setScaleY(newScale);

                // Translate center button
                newTranslation = nextStep * l2cTransX;

                currentCenterX = center.getX() + center.getWidth() / 2.0f;
                newTranslationY = mCurveCoeff * (currentCenterX - mCenterButtonRect.exactCenterX()) * (currentCenterX - mCenterButtonRect.exactCenterX()) +
                        mCenterButtonRect.exactCenterY() -
                        mCenterButtonRect.exactCenterY();
                center.setTranslationX(newTranslation);
                center.setTranslationY(newTranslationY);
                newScale = 1.0f + (l2cScale - 1.0f) * nextStep;
                center.setScaleX(newScale);
                center.setScaleY(newScale);

                // Translate left button
                if (!outScreen) {
                    newTranslation = -nextStep * r2lTransX;

                    currentCenterX = left.getX() + left.getWidth() / 2.0f;
                    newTranslationY = mCurveCoeff * (currentCenterX - mCenterButtonRect.exactCenterX()) * (currentCenterX - mCenterButtonRect.exactCenterX()) +
                            mCenterButtonRect.exactCenterY() -
                            mLeftButtonRect.exactCenterY();

                    left.setTranslationX(newTranslation);
                    left.setTranslationY(newTranslationY);

                    // Once the left view is fully past the left edge, later frames add screenWidth
                    // plus its width. With the example numbers it leaves after 280 px, and at
                    // progress 1 the translation is −560 + 1080 + 200 = 720, placing its left edge
                    // at 80 + 720 = 800, the right slot.
                    if (!outScreen && left.getX() + left.getWidth() < 0) {
                        outScreen = true;
                        firstPartTranslationX = newTranslation;
                    }
                } else {
                    newTranslation = -nextStep * r2lTransX + screenWidth + left.getWidth();

                    currentCenterX = left.getX() + left.getWidth() / 2.0f;
                    newTranslationY = mCurveCoeff * (currentCenterX - mCenterButtonRect.exactCenterX()) * (currentCenterX - mCenterButtonRect.exactCenterX()) +
                            mCenterButtonRect.exactCenterY() -
                            mLeftButtonRect.exactCenterY();
                    left.setTranslationX(newTranslation);
                    left.setTranslationY(newTranslationY);
                }
            }
        });


        translationAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                left.setScaleX(1.0f);
                left.setScaleY(1.0f);
                left.setTranslationX(0);
                left.setTranslationY(0);

                center.setScaleX(1.0f);
                center.setScaleY(1.0f);
                center.setTranslationX(0);
                center.setTranslationY(0);

                right.setScaleX(1.0f);
                right.setScaleY(1.0f);
                right.setTranslationX(0);
                right.setTranslationY(0);

                // Roles follow the views: the old center view becomes the left button, the old
                // right the center and the old left the right.
                mLeftButton = (ImageView) centerVal;
                mCenterButton = (ImageView) rightVal;
                mRightButton = (ImageView) leftVal;

                mRightParams.removeRule(RelativeLayout.RIGHT_OF);
                mRightParams.addRule(RelativeLayout.RIGHT_OF, mCenterButton.getId());
                mLeftParams.removeRule(RelativeLayout.LEFT_OF);
                mLeftParams.addRule(RelativeLayout.LEFT_OF, mCenterButton.getId());
                mCenterButton.setLayoutParams(mCenterParams);
                mRightButton.setLayoutParams(mRightParams);
                mLeftButton.setLayoutParams(mLeftParams);

                try {
                    updateModeButtons((String) mCenterButton.getTag());
                } catch (NullPointerException npe) {
                    Helper.logExecptionStackTrace(npe);
                }

                // As in shiftRight, the cached Panel takes the new mode for the shown area right
                // away.
                Panel panel = PanelCenter.Companion.getInstace().getPanel();
                int areaIndex = mCurrentAreaShown - 1;

                if ((areaIndex >= 0) && (areaIndex < panel.getMNumberOfAreas())) {
                    Panel.PanelStatus status = panel.getMAreaModes().get(areaIndex);
                    status.setMMode(mapTagToMode((String) mCenterButton.getTag()));
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        translationAnimator.start();

    }

    /**
     * Asks for fresh panel data on each resume and registers for websocket pushes under
     * "MODE_CHANGE", keyed by class name. onPause removes that key, so pushes reach the fragment
     * only while it is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        PanelCenter.Companion.getInstace().requestDataUpdate(null, this, getMPanelStatusListener(), true);

        WebsocketReceiver.getInstance().setOnDataChangeListener("MODE_CHANGE", getClass().toString(), getMPanelStatusListener());
    }

    @Override
    public void onPause() {
        super.onPause();

        WebsocketReceiver.getInstance().removeOnDataChangeListener("MODE_CHANGE", getClass().toString());
    }

    /**
     * The area buttons and the area spinner take taps only while enabled; the block itself passes
     * taps on to its children, so each one is switched.
     */
    private void setAreasEnabled(boolean enabled) {
        mAreasBlock.setEnabled(enabled);
        for (int i = 0; i < mAreasBlock.getChildCount(); i++) {
            mAreasBlock.getChildAt(i).setEnabled(enabled);
        }
        mAreaSpinner.setEnabled(enabled);
    }

    /**
     * Holds the fragment weakly, so the data center does not keep it alive, and ignores updates
     * once it is gone or detached. Each successful update reloads the area list and redraws the
     * mode buttons when no rotation is pending.
     */
    private static class PanelStatusListener implements DataCenter.OnDataCenterUpdatedListener {
        WeakReference<ModeChangeFragment> mFragmentWeakReference;

        public PanelStatusListener(ModeChangeFragment fragment) {
            mFragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void onDataUpdatedSuccessful() {
            ModeChangeFragment ff = mFragmentWeakReference.get();
            if ((ff != null) && (ff.isAdded())) {
                ff.doGetPanelArea();

                if (ff.mLeftButton.hasOnClickListeners()) {
                    ff.updateModeUI();
                }
            }
        }

        @Override
        public void onDataUpdatedFailed() {

        }

        @Override
        public void onDataUpdatedSuccessfulForControl() {

        }
    }

    /**
     * For the learned-area flavor, builds one devices listener and reuses it. Each successful
     * panel update asks DevicesCenter for fresh data, and that reply's success runs
     * updateAreaUIByLearned.
     */
    static private class PanelStatusListenerShowAreaByLearned implements DataCenter.OnDataCenterUpdatedListener {
        WeakReference<ModeChangeFragment> mFragmentWeakReference;

        public PanelStatusListenerShowAreaByLearned(ModeChangeFragment fragment) {
            mFragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void onDataUpdatedSuccessful() {
            ModeChangeFragment ff = mFragmentWeakReference.get();

            if ((ff != null) && (ff.isAdded())) {
                if (ff.getMDevicesCenterListener() == null) {
                    ff.setMDevicesCenterListener(new DataCenter.OnDataCenterUpdatedListener() {
                        @Override
                        public void onDataUpdatedSuccessful() {
                            ModeChangeFragment ff = mFragmentWeakReference.get();

                            if ((ff != null) && (ff.isAdded())) {
                                ff.updateAreaUIByLearned();
                            }
                        }

                        @Override
                        public void onDataUpdatedFailed() {

                        }

                        @Override
                        public void onDataUpdatedSuccessfulForControl() {

                        }
                    });
                }

                DevicesCenter devicesCenter = DevicesCenter.getInstace();
                devicesCenter.requestDataUpdate(null, ff, ff.getMDevicesCenterListener(), false);
            }
        }

        @Override
        public void onDataUpdatedFailed() {

        }

        @Override
        public void onDataUpdatedSuccessfulForControl() {

        }
    }

    /**
     * TimerTask runs off the UI thread, so its work is posted to the UI thread. Weak references
     * let the dialog, button and fragment go if they are closed in the meantime. The area is read
     * when the task runs, not when the PIN was typed.
     */
    private static class VerifyingPincodeTimerTask extends TimerTask {
        private final WeakReference<ModeChangeFragment> mContext;
        private final WeakReference<Dialog> mDialogWeakReference;
        private final WeakReference<View> mModeButtonWeakReference;
        private String mCode = "";

        public VerifyingPincodeTimerTask(ModeChangeFragment context, Dialog dialog, View buttonV, String code) {
            mContext = new WeakReference<>(context);
            mDialogWeakReference = new WeakReference<>(dialog);
            mModeButtonWeakReference = new WeakReference<>(buttonV);
            mCode = code;
        }

        @Override
        public void run() {
            UIHelper.INSTANCE.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Dialog dialog = mDialogWeakReference.get();

                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    ModeChangeFragment fragment = mContext.get();
                    View v = mModeButtonWeakReference.get();

                    // The PIN is dropped if the fragment is no longer added or the button view has
                    // been collected.
                    if ((fragment != null) && (fragment.isAdded()) && (v != null)) {
                        fragment.doVerifyingPincode(String.valueOf(fragment.mCurrentAreaShown), v, mCode, false);
                    }
                }
            });
        }
    }

    /**
     * Yes sends the siren command; Cancel does nothing.
     */
    protected void showConfirmToActivateSirenDialog() {
        DialogUtils.INSTANCE.showCommonDialog(requireContext(), null, getString(R.string.v2_yes), getString(R.string.v2_cancel),
                getString(R.string.v2_mg_panic_button_activate_siren),
                () -> {
                    doTestSiren();
                    return Unit.INSTANCE;
                },
                () -> Unit.INSTANCE,
                false);
    }

    /**
     * A reply to the siren command is not inspected; on error, a dialog shows the message from
     * ErrorHandler when one can be built.
     */
    protected void doTestSiren() {
        mApiCommandSender.doPostTestSiren(true, new ApiCommandSender.OnSendCommandListener() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onResponse(JSONObject jsonResponse, CommandFragment fragment) {

            }

            @Override
            public void onErrorResponse(VolleyError error, CommandFragment fragment, String refreshToken) {
                ErrorHandler.ErrorResponse errRes = ErrorHandler.INSTANCE.getErrorResponse(error, refreshToken);
                if (errRes != null) {
                    String errCode = errRes.getCode();
                    String errMsg = errRes.getMessage();
                    DialogUtils.INSTANCE.showCommonDialog(getContext(), errMsg);
                }
            }
        });
    }

    /**
     * An empty string hides the icon. "-1" maps to level 10, the dongle-removed icon. "0" to "9"
     * map to their digit and fall into five icons: 0, 1–3, 4–5, 6–7 and 8–9. Any other string
     * gives −1, which no case handles, so the icon keeps its previous image. Example: "5" shows
     * icon_gsm_2.
     */
    private void updateGSMIcon() {
        String mPanelGSM_string = PanelStatusCenter.Companion.getInstace().getPanel().getMPanelGSM();
        int gsmLevel;
        if (mPanelGSM_string.equals("")) {
            mGSMDisplay.setVisibility(View.GONE);
        } else {
            mGSMDisplay.setVisibility(View.VISIBLE);
        }
        switch (mPanelGSM_string) {
            case "-1": {
                gsmLevel = 10;
                break;
            }

            case "0": {
                gsmLevel = 0;
                break;
            }

            case "1": {
                gsmLevel = 1;
                break;
            }

            case "2": {
                gsmLevel = 2;
                break;
            }

            case "3": {
                gsmLevel = 3;
                break;
            }

            case "4": {
                gsmLevel = 4;
                break;
            }

            case "5": {
                gsmLevel = 5;
                break;
            }

            case "6": {
                gsmLevel = 6;
                break;
            }

            case "7": {
                gsmLevel = 7;
                break;
            }

            case "8": {
                gsmLevel = 8;
                break;
            }

            case "9": {
                gsmLevel = 9;
                break;
            }

            default: {
                gsmLevel = -1;
                break;
            }
        }

        switch (gsmLevel) {
            case 10: {
                mGSMDisplay.setImageResource(R.drawable.icon_dongle_removed);
                break;
            }

            case 0: {
                mGSMDisplay.setImageResource(R.drawable.icon_gsm_0);
                break;
            }

            case 1:
            case 2:
            case 3: {
                mGSMDisplay.setImageResource(R.drawable.icon_gsm_1);
                break;
            }

            case 4:
            case 5: {
                mGSMDisplay.setImageResource(R.drawable.icon_gsm_2);
                break;
            }

            case 6:
            case 7: {
                mGSMDisplay.setImageResource(R.drawable.icon_gsm_3);
                break;
            }

            case 8:
            case 9: {
                mGSMDisplay.setImageResource(R.drawable.icon_gsm_4);
                break;
            }
        }
    }

    /**
     * This marks the end of the exit-delay countdown. It clears the loading flag first, then plays
     * the rotation recorded when the mode change succeeded, if that area is still shown; otherwise
     * it redraws the shown area.
     */
    public void afterLoading() {
        bLoading = false;
        if (mLoadingArea != mCurrentAreaShown) {
            updateModeUI();
            return;
        }
        if (bShiftLeft) {
            changeModeForLeftButton();
        } else {
            changeModeForRightButton();
        }
    }

    /**
     * Only an OK result from the bypass screen resends, using the saved PIN and button, for the
     * area shown now and with the bypass flag set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ONE_TIME_BYPASS_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                doVerifyingPincode(String.valueOf(mCurrentAreaShown), mModeButton, mFaultPinCode, true);
            }
        }
    }

    /**
     * Asks for the panel's area list. On an OK reply, the area count becomes the array length and
     * the names are rebuilt in reply order before updateAreaUI runs. Errors are ignored, and the
     * previous count and names stay.
     */
    private void doGetPanelArea() {
        ApiCommandSender.OnSendCommandListener listener = new ApiCommandSender.OnSendCommandListener() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onResponse(JSONObject jsonResponse, CommandFragment fragment) {
                boolean resOK = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(jsonResponse);
                if (resOK) {
                    try {
                        ModeChangeFragment mcf = (ModeChangeFragment) fragment;

                        JSONArray data = jsonResponse.getJSONArray("data");
                        mcf.mNumberOfAreas = data.length();
                        mAreaNames.clear();

                        for (int i = 0; i < data.length(); i++) {
                            JSONObject area = data.getJSONObject(i);
                            String area_id = area.optString("area");
                            String area_name = area.optString("area_name");
                            mAreaNames.add(new AreaName(area_id, area_name));
                        }

                        ((ModeChangeFragment) fragment).updateAreaUI();
                    } catch (JSONException je) {
                        Helper.logExecptionStackTrace(je);
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error, CommandFragment fragment, String refreshToken) {

            }
        };

        mApiCommandSender.doGetPanelArea(false, listener);
    }

    /**
     * Pairs a 1-based area number with the view that selects it.
     */
    static class AreaTextview {
        public int mArea;
        public TextView mTextview;

        public AreaTextview(int area, TextView textview) {
            mTextview = textview;
            mArea = area;
        }
    }

    /**
     * Called after each area change with the new 1-based area number.
     */
    public interface AreaChangedListener {
        public void onAreaChanged(int area);
    }
}
