// Stand-in for MPAndroidChart 3.x (com.github.mikephil.charting, served only from JitPack, not Maven
// Central): a small line chart with the members the app calls.
package com.github.mikephil.charting.data;

public class Entry {
    private float x;
    private float y;

    public Entry() { }

    public Entry(float x, float y) { this.x = x; this.y = y; }

    public float getX() { return x; }
    public void setX(float x) { this.x = x; }
    public float getY() { return y; }
    public void setY(float y) { this.y = y; }
}
