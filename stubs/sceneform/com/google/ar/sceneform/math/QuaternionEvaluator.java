// Stand-in for Sceneform's com.google.ar.sceneform.math.QuaternionEvaluator (Sceneform is not
// served): lets an ObjectAnimator turn a node's localRotation between quaternions.
package com.google.ar.sceneform.math;

import android.animation.TypeEvaluator;

public class QuaternionEvaluator implements TypeEvaluator<Quaternion> {
    @Override
    public Quaternion evaluate(float fraction, Quaternion start, Quaternion end) {
        return Quaternion.slerp(start, end, fraction);
    }
}
