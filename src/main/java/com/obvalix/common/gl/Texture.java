package com.obvalix.common.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * A GL texture of a bitmap. It may be made on any thread: the bitmap is uploaded on the first
 * getTextureId(), which comes on the GL thread before the texture is first drawn.
 */
public class Texture {
    private Bitmap bitmap;
    private final boolean recycle;
    private final boolean linear;
    private int textureId;

    /**
     * @param recycle whether the bitmap is recycled once uploaded (false for a bitmap that others
     *                still use)
     */
    public Texture(Bitmap bitmap, boolean recycle) {
        this(bitmap, recycle, true);
    }

    /** @param linear linear filtering, else nearest */
    public Texture(Bitmap bitmap, boolean recycle, boolean linear) {
        this.bitmap = bitmap;
        this.recycle = recycle;
        this.linear = linear;
    }

    public int getTextureId() {
        if (bitmap != null) {
            upload();
        }
        return textureId;
    }

    private void upload() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        int filter = linear ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        if (recycle) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    /** Deletes the GL texture; call on the GL thread. */
    void delete() {
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
        bitmap = null;
    }
}
