// Stand-in for Sceneform's com.google.ar.sceneform.math.Quaternion (Sceneform is not served):
// a unit rotation (x, y, z, w) with the factory methods the AR assistant calls.
package com.google.ar.sceneform.math;

public class Quaternion {
    public float x;
    public float y;
    public float z;
    public float w = 1f;

    public Quaternion() { }

    /**
     * The four components are stored as given and are not normalized here, whereas Sceneform's
     * constructor normalizes the quaternion it builds.
     */
    public Quaternion(float x, float y, float z, float w) { this.x = x; this.y = y; this.z = z; this.w = w; }

    public static Quaternion identity() { return new Quaternion(); }

    /** A rotation of [degrees] about [axis]. */
    public static Quaternion axisAngle(Vector3 axis, float degrees) {
        Vector3 a = axis.normalized();
        double half = Math.toRadians(degrees) / 2;
        float s = (float) Math.sin(half);
        return new Quaternion(a.x * s, a.y * s, a.z * s, (float) Math.cos(half));
    }

    /** The rotation that turns the local forward axis (0, 0, -1) onto [forward], with [up] kept up. */
    public static Quaternion lookRotation(Vector3 forward, Vector3 up) {
        Vector3 b = forward.normalized().scaled(-1f);          // local +z = back
        Vector3 r = Vector3.cross(up, b).normalized();
        if (r.length() == 0f) r = Vector3.cross(new Vector3(1f, 0f, 0f), b).normalized();
        Vector3 u = Vector3.cross(b, r);
        float m00 = r.x, m01 = u.x, m02 = b.x, m10 = r.y, m11 = u.y, m12 = b.y, m20 = r.z, m21 = u.z, m22 = b.z;
        float trace = m00 + m11 + m22;
        Quaternion q = new Quaternion();
        if (trace > 0) {
            float s = (float) Math.sqrt(trace + 1f) * 2f;
            q.w = 0.25f * s; q.x = (m21 - m12) / s; q.y = (m02 - m20) / s; q.z = (m10 - m01) / s;
        } else if (m00 > m11 && m00 > m22) {
            float s = (float) Math.sqrt(1f + m00 - m11 - m22) * 2f;
            q.w = (m21 - m12) / s; q.x = 0.25f * s; q.y = (m01 + m10) / s; q.z = (m02 + m20) / s;
        } else if (m11 > m22) {
            float s = (float) Math.sqrt(1f + m11 - m00 - m22) * 2f;
            q.w = (m02 - m20) / s; q.x = (m01 + m10) / s; q.y = 0.25f * s; q.z = (m12 + m21) / s;
        } else {
            float s = (float) Math.sqrt(1f + m22 - m00 - m11) * 2f;
            q.w = (m10 - m01) / s; q.x = (m02 + m20) / s; q.y = (m12 + m21) / s; q.z = 0.25f * s;
        }
        return q;
    }

    /** Rotates [v] by this rotation. */
    public Vector3 rotateVector(Vector3 v) {
        Vector3 qv = new Vector3(x, y, z);
        Vector3 t = Vector3.cross(qv, v).scaled(2f);
        return Vector3.add(Vector3.add(v, t.scaled(w)), Vector3.cross(qv, t));
    }

    /** Spherical interpolation from [a] to [b] at [t] in 0..1. */
    public static Quaternion slerp(Quaternion a, Quaternion b, float t) {
        float dot = a.x * b.x + a.y * b.y + a.z * b.z + a.w * b.w;
        float sign = dot < 0 ? -1f : 1f;
        dot *= sign;
        float wa, wb;
        if (dot > 0.9995f) {
            wa = 1f - t; wb = t;
        } else {
            double theta = Math.acos(dot);
            double sin = Math.sin(theta);
            wa = (float) (Math.sin((1 - t) * theta) / sin);
            wb = (float) (Math.sin(t * theta) / sin);
        }
        wb *= sign;
        Quaternion q = new Quaternion(wa * a.x + wb * b.x, wa * a.y + wb * b.y, wa * a.z + wb * b.z, wa * a.w + wb * b.w);
        float l = (float) Math.sqrt(q.x * q.x + q.y * q.y + q.z * q.z + q.w * q.w);
        return new Quaternion(q.x / l, q.y / l, q.z / l, q.w / l);
    }

    @Override public String toString() { return "[x=" + x + ", y=" + y + ", z=" + z + ", w=" + w + "]"; }
}
