package com.garlenex.fourSecure.drawerMenu.fingerprint;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.garlenex.fourSecure.R;

/** The biometric setting of the drawer's fingerprint row: the user info screen's biometric block on its own. */
public class FingerprintFragment extends Fragment {
    public static FingerprintFragment newInstance() {
        return new FingerprintFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fingerprint, container, false);
        new BiometricsBlock(this).init(view);
        return view;
    }
}
