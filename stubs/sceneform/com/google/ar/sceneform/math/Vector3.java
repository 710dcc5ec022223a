// Stand-in for Sceneform's com.google.ar.sceneform.math.Vector3 (Sceneform is not served):
// a plain mutable 3D vector with the members the AR assistant calls.
package com.google.ar.sceneform.math;

public class Vector3 {
    public float x;
    public float y;
    public float z;

    public Vector3() { }

    public Vector3(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }

    public Vector3(Vector3 v) { this(v.x, v.y, v.z); }

    public static Vector3 zero() { return new Vector3(); }
    public static Vector3 up() { return new Vector3(0f, 1f, 0f); }
    public static Vector3 down() { return new Vector3(0f, -1f, 0f); }
    public static Vector3 forward() { return new Vector3(0f, 0f, -1f); }
    public static Vector3 back() { return new Vector3(0f, 0f, 1f); }
    public static Vector3 left() { return new Vector3(-1f, 0f, 0f); }
    public static Vector3 right() { return new Vector3(1f, 0f, 0f); }

    public static Vector3 add(Vector3 a, Vector3 b) { return new Vector3(a.x + b.x, a.y + b.y, a.z + b.z); }

    public static Vector3 subtract(Vector3 a, Vector3 b) { return new Vector3(a.x - b.x, a.y - b.y, a.z - b.z); }

    public static float dot(Vector3 a, Vector3 b) { return a.x * b.x + a.y * b.y + a.z * b.z; }

    public static Vector3 cross(Vector3 a, Vector3 b) {
        return new Vector3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }

    public float length() { return (float) Math.sqrt(x * x + y * y + z * z); }

    /** The unit vector in this direction; the zero vector stays zero. */
    public Vector3 normalized() {
        float l = length();
        return l == 0f ? new Vector3() : scaled(1f / l);
    }

    public Vector3 scaled(float f) { return new Vector3(x * f, y * f, z * f); }

    @Override public boolean equals(Object o) {
        if (!(o instanceof Vector3)) return false;
        Vector3 v = (Vector3) o;
        return Math.abs(x - v.x) < 1e-5f && Math.abs(y - v.y) < 1e-5f && Math.abs(z - v.z) < 1e-5f;
    }

    @Override public int hashCode() { return 0; }

    @Override public String toString() { return "[x=" + x + ", y=" + y + ", z=" + z + "]"; }
}
