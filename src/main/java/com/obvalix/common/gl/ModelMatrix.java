package com.obvalix.common.gl;

import android.opengl.Matrix;

/** A layer's model matrix; the layer multiplies it into its projection before drawing. */
public class ModelMatrix {
    final float[] values = new float[16];

    public ModelMatrix() {
        setIdentity();
    }

    public void setIdentity() {
        Matrix.setIdentityM(values, 0);
    }

    public void translate(float x, float y, float z) {
        Matrix.translateM(values, 0, x, y, z);
    }

    public void scale(float x, float y, float z) {
        Matrix.scaleM(values, 0, x, y, z);
    }
}
