package com.garlenex.fourSecure.drawerMenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.models.Device;
import com.garlenex.fourSecure.models.DevicesCenter;

/**
 * The chime (speaker) volume screen of the camera whose sid arrives in the activity's extra
 * ChimeExtra. No command for the volume is known in the tree, so it shows which camera it is for.
 */
public class ChimeFragment extends Fragment {

    public static ChimeFragment newInstance() {
        return new ChimeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_chime, container, false);
        showCameraName(layout, requireActivity().getIntent().getStringExtra(ChimeActivity.EXTRA_CRIME_ID));
        return layout;
    }

    /** Shows the name of the camera [sid] in the layout's name_text_view (camera settings screens). */
    static void showCameraName(View layout, String sid) {
        Device device = sid == null ? null : DevicesCenter.getInstace().getDeviceBySID(sid);
        if (device != null) {
            ((TextView) layout.findViewById(R.id.name_text_view)).setText(device.getName());
        }
    }
}
