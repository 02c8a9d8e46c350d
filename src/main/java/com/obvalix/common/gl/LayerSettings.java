package com.obvalix.common.gl;

import android.opengl.Matrix;

/** A layer's projection, and the enums that the layers take. */
public class LayerSettings {
    public enum Projection {ORTHO, FRUSTUM}

    public enum Shape {PLANE}

    public enum DepthMode {LOW_LEVEL_DEPTH}

    /**
     * How a layer blends: NONE and OPAQUE with straight alpha, TRANPARENT with premultiplied alpha
     * or, for the background layer, not at all.
     */
    public enum Background {NONE, OPAQUE, TRANPARENT}

    public static final class DepthMapper {
        private DepthMapper() {
        }

        /** The world z of a depth mode: a low level lies one unit behind the default plane. */
        public static float toZ(DepthMode depth) {
            return depth == DepthMode.LOW_LEVEL_DEPTH ? -1.0f : 0.0f;
        }
    }

    private Projection projection = Projection.ORTHO;
    final float[] projectionMatrix = new float[16];

    public LayerSettings() {
        Matrix.setIdentityM(projectionMatrix, 0);
    }

    public Projection getProjection() {
        return projection;
    }

    /** Maps a view of width x height pixels, in world units centred on the view, to the screen. */
    void setProjection(Projection projection, int width, int height) {
        this.projection = projection;
        float halfWidth = CommonUtil.pxToWorld(width) * 0.5f;
        float halfHeight = CommonUtil.pxToWorld(height) * 0.5f;
        if (projection == Projection.ORTHO) {
            Matrix.orthoM(projectionMatrix, 0, -halfWidth, halfWidth, -halfHeight, halfHeight, -10.0f, 10.0f);
        } else {
            // The camera sits 20 units in front of the z = 0 plane, which fills the view.
            Matrix.frustumM(projectionMatrix, 0, -halfWidth * 0.5f, halfWidth * 0.5f, -halfHeight * 0.5f, halfHeight * 0.5f, 10.0f, 30.0f);
            Matrix.translateM(projectionMatrix, 0, 0.0f, 0.0f, -20.0f);
        }
    }
}
