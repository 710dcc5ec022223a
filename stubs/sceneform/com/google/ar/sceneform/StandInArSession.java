// The AR camera session stand-in behind ArSceneView (the device's camera and ARCore's tracking
// can't run here). It is built on the served ARCore classes (com.google.ar.core: Frame, Camera,
// HitResult, Plane, Anchor, Pose, TrackingState), subclassed through their protected constructors,
// and simulates a phone held 1.4 m above a floor, tilted 45 degrees down, with a 60 degree
// vertical field of view: the camera tracks from the first frame, and the floor (a horizontal
// plane at y = 0, 5 m x 5 m around the point the camera looks at) is found after a few frames.
// A hit test casts the ray through a screen point of the view onto that floor.
package com.google.ar.sceneform;

import android.view.View;
import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StandInArSession {
    public static final float CAMERA_HEIGHT = 1.4f;
    public static final float CAMERA_PITCH_DEGREES = -45f;
    public static final float VERTICAL_FOV_DEGREES = 60f;
    public static final float FLOOR_HALF_EXTENT = 2.5f;

    private final View view;
    private final FloorPlane floor = new FloorPlane();
    private final List<Anchor> anchors = new ArrayList<>();
    private int planeDetectionFrames = 3;
    private int frameCount;

    StandInArSession(View view) { this.view = view; }

    /** After how many frames the floor is found (Integer.MAX_VALUE: never, e.g. a camera facing a blank wall). */
    public void setPlaneDetectionFrames(int frames) { planeDetectionFrames = frames; }

    public int getFrameCount() { return frameCount; }

    /** Every anchor created by a hit so far, detached or not. */
    public List<Anchor> getAllAnchors() { return Collections.unmodifiableList(anchors); }

    Frame update() {
        frameCount++;
        return new StandInFrame(frameCount >= planeDetectionFrames);
    }

    private final class StandInFrame extends Frame {
        private final boolean floorFound;
        private final StandInCamera camera = new StandInCamera();

        StandInFrame(boolean floorFound) { this.floorFound = floorFound; }

        @Override public Camera getCamera() { return camera; }

        @Override public List<HitResult> hitTest(float x, float y) {
            List<HitResult> hits = new ArrayList<>();
            if (!floorFound) return hits;
            float w = view.getWidth() > 0 ? view.getWidth() : 1f;
            float h = view.getHeight() > 0 ? view.getHeight() : 1f;
            double tanV = Math.tan(Math.toRadians(VERTICAL_FOV_DEGREES / 2));
            double tanH = tanV * w / h;
            double cx = (2 * x / w - 1) * tanH;
            double cy = (1 - 2 * y / h) * tanV;
            double cz = -1;
            double pitch = Math.toRadians(CAMERA_PITCH_DEGREES);
            double dy = cy * Math.cos(pitch) - cz * Math.sin(pitch);
            double dz = cy * Math.sin(pitch) + cz * Math.cos(pitch);
            if (dy >= 0) return hits;
            double t = -CAMERA_HEIGHT / dy;
            float[] point = {(float) (t * cx), 0f, (float) (t * dz)};
            hits.add(new StandInHit(new Pose(point, new float[] {0f, 0f, 0f, 1f})));
            return hits;
        }
    }

    private static final class StandInCamera extends Camera {
        @Override public TrackingState getTrackingState() { return TrackingState.TRACKING; }

        @Override public Pose getPose() {
            float s = (float) Math.sin(Math.toRadians(CAMERA_PITCH_DEGREES) / 2);
            float c = (float) Math.cos(Math.toRadians(CAMERA_PITCH_DEGREES) / 2);
            return new Pose(new float[] {0f, CAMERA_HEIGHT, 0f}, new float[] {s, 0f, 0f, c});
        }
    }

    private final class StandInHit extends HitResult {
        private final Pose pose;

        StandInHit(Pose pose) { this.pose = pose; }

        @Override public Pose getHitPose() { return pose; }
        @Override public Trackable getTrackable() { return floor; }
        @Override public float getDistance() {
            float dy = pose.ty() - CAMERA_HEIGHT;
            return (float) Math.sqrt(pose.tx() * pose.tx() + dy * dy + pose.tz() * pose.tz());
        }

        @Override public Anchor createAnchor() {
            Anchor anchor = new StandInAnchor(pose);
            anchors.add(anchor);
            return anchor;
        }
    }

    private static final class FloorPlane extends Plane {
        /** The floor's middle: where the centre of the screen looks at. */
        private final float centerZ = -CAMERA_HEIGHT / (float) Math.tan(Math.toRadians(-CAMERA_PITCH_DEGREES));

        @Override public Type getType() { return Type.HORIZONTAL_UPWARD_FACING; }
        @Override public TrackingState getTrackingState() { return TrackingState.TRACKING; }
        @Override public Pose getCenterPose() { return Pose.makeTranslation(0f, 0f, centerZ); }

        @Override public boolean isPoseInPolygon(Pose pose) {
            return Math.abs(pose.ty()) < 0.01f && Math.abs(pose.tx()) <= FLOOR_HALF_EXTENT
                    && Math.abs(pose.tz() - centerZ) <= FLOOR_HALF_EXTENT;
        }

        @Override public boolean equals(Object o) { return o == this; }
        @Override public int hashCode() { return System.identityHashCode(this); }
    }

    private static final class StandInAnchor extends Anchor {
        private final Pose pose;
        private TrackingState state = TrackingState.TRACKING;

        StandInAnchor(Pose pose) { this.pose = pose; }

        @Override public Pose getPose() { return pose; }
        @Override public TrackingState getTrackingState() { return state; }
        @Override public void detach() { state = TrackingState.STOPPED; }
    }
}
