package com.garlenex.fourSecure.drawerMenu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;

/**
 * The video adjustment screen of the camera with the given sid. No command for the adjustment is
 * known in the tree, so the screen shows which camera it is for.
 */
public class VideoAdjustmentActivity extends SingleFragmentActivity {

    static final String EXTRA_SID = "VideoAdjustmentExtra";

    public static Intent newIntent(Context packageContext, String sid) {
        return new Intent(packageContext, VideoAdjustmentActivity.class).putExtra(EXTRA_SID, sid);
    }

    @Override
    protected Fragment createFragment() {
        return new VideoAdjustmentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.v2_cm_hd_video_adjustment);
        }
    }

    public static class VideoAdjustmentFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View layout = inflater.inflate(R.layout.fragment_video_adjustment, container, false);
            ChimeFragment.showCameraName(layout, requireActivity().getIntent().getStringExtra(EXTRA_SID));
            return layout;
        }
    }
}
