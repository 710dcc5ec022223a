// Stand-in for Sceneform's com.google.ar.sceneform.ux.ArFragment (Sceneform is not served): the
// fragment that shows the camera through an ArSceneView. Here the view runs the plain AR session
// stand-in (StandInArSession) while the fragment is resumed; nothing is drawn.
package com.google.ar.sceneform.ux;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.FrameTime;

public class ArFragment extends Fragment {
    private ArSceneView arSceneView;
    private final TransformationSystem transformationSystem = new TransformationSystem();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        arSceneView = new ArSceneView(requireContext());
        arSceneView.getScene().addOnUpdateListener(this::onUpdate);
        return arSceneView;
    }

    public ArSceneView getArSceneView() { return arSceneView; }

    public TransformationSystem getTransformationSystem() { return transformationSystem; }

    /** Called every frame; the real fragment animates its plane-finding hint here (not drawn here). */
    public void onUpdate(FrameTime frameTime) { }

    @Override
    public void onResume() {
        super.onResume();
        arSceneView.resume();
    }

    @Override
    public void onPause() {
        arSceneView.pause();
        super.onPause();
    }
}
