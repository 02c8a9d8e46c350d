/*
 * Builds a GL program from a vertex and a fragment shader stored as raw resources, then caches the
 * locations that the layers and particle groups bind against. load() reads each resource as text,
 * compiles both shaders and links them; any failure is logged and leaves programId unchanged. It
 * must run on the GL thread with a current context.
 */
package com.obvalix.common.gl;

import android.content.Context;
import android.opengl.GLES20;

import com.xlocker.core.sdk.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A GL program built from two raw shader resources. Every pair declares aPosition, uMVPMatrix and
 * the sampler uTexture (unit 0); the textured quads also declare aTexCoord.
 */
public class ShaderProgram {
    private static final String TAG = "ShaderProgram";

    private final Context context;
    private int programId;
    private int positionLocation = -1;
    private int texCoordLocation = -1;
    private int matrixLocation = -1;

    public ShaderProgram(Context context) {
        this.context = context;
    }

    /** Compiles and links the two shaders; a failure is logged and leaves the program at 0. */
    public void load(int vertexRawId, int fragmentRawId) {
        // Both shaders are compiled before either is checked, so a failure in each one is logged.
        int vertexShader = compile(GLES20.GL_VERTEX_SHADER, vertexRawId);
        int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, fragmentRawId);
        if (vertexShader == 0 || fragmentShader == 0) {
            return;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // On a link failure the program object is deleted and programId keeps its earlier value,
        // which is 0 for a new instance.
        if (status[0] == 0) {
            LogUtil.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return;
        }
        programId = program;
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        // This is -1 in a program that does not declare aTexCoord; TextureLayer reads it only when
        // hasTexCoord is set.
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord");
        matrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        // glUniform1i writes to the program in use, so the program is bound first; uTexture is
        // pinned to unit 0, where TextureLayer.drawQuad binds its texture.
        use();
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
    }

    private int compile(int type, int rawId) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, readRaw(rawId));
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            LogUtil.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Reads the whole resource as UTF-8; on an IOException it logs and returns an empty source
     * rather than throwing.
     */
    private String readRaw(int rawId) {
        try (InputStream in = context.getResources().openRawResource(rawId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            LogUtil.e(TAG, "cannot read shader " + rawId + ": " + e);
            return "";
        }
    }

    public void use() {
        // After a failed load programId is 0, and glUseProgram(0) leaves no program in use.
        GLES20.glUseProgram(programId);
    }

    public int getUniformLocation(String name) {
        // The location is looked up on every call, and it is -1 when the uniform is absent.
        return GLES20.glGetUniformLocation(programId, name);
    }

    public int getProgramId() {
        return programId;
    }

    public int getPositionLocation() {
        return positionLocation;
    }

    public int getTexCoordLocation() {
        return texCoordLocation;
    }

    public int getMatrixLocation() {
        return matrixLocation;
    }
}
