/*
 * Animates a set of textured GL point sprites that ease toward a circle of changing radius around
 * a center point. setCenter converts the center to world coordinates, resets the radius state and
 * scatters every particle on a small circle. updateRadius then supplies a pixel radius, and each
 * updateParticles call moves each particle along its own direction toward that radius, fades and
 * shrinks it over its lifetime, and respawns it on the circle when the lifetime runs out.
 * Positions live only in positionBuffer, which each frame reads back and overwrites, and
 * drawParticles hands it and colorBuffer to the shader. initParticles must run before setCenter or
 * updateParticles, since both write those buffers and read the particle list it fills.
 */
package com.obvalix.particle.render;

import android.content.Context;
import android.opengl.GLES20;
import android.view.animation.AccelerateInterpolator;

import com.obvalix.common.gl.CommonUtil;
import com.obvalix.common.gl.ParticleSystem;
import com.obvalix.common.gl.Texture;
import com.obvalix.common.gl.ShaderProgram;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class RippleParticles extends ParticleSystem {
    /**
     * Copied from getParticleCount in initParticles and 0 until then, so every loop and the draw
     * call do nothing before that.
     */
    private int particleCount;

    /**
     * Set by updateAlpha and uploaded as uAlpha at the start of each updateParticles; separate
     * from the per-particle alpha written into colorBuffer.
     */
    private float alpha = 1;
    /**
     * A uniform location of -1 is ignored by glUniform1f, so uploads before initHandles have no
     * effect.
     */
    private int alphaUniform = -1, userAttribLocation;
    private ParticleConfig.UnlockState phase = ParticleConfig.UnlockState.NONE;
    /**
     * All in world units; radius is the target circle each frame, and savedRadius holds the last
     * input at or below minRadius, which expired particles respawn on while useSavedRadius is
     * true.
     */
    private float centerX, centerY, radius, savedRadius;
    /**
     * Where every particle is parked when radius is exactly 0; read once from the base class in
     * initParticles.
     */
    private float restX, restY;
    private AccelerateInterpolator interpolator = new AccelerateInterpolator();

    // Respawn on savedRadius until the radius grows past minRadius
    private boolean useSavedRadius = true;
    /**
     * Lets assignDrifts run only once per setCenter, the first time updateRadius leaves the
     * saved-radius case.
     */
    private boolean driftsAssigned = false;
    private FloatBuffer positionBuffer;
    private FloatBuffer colorBuffer;
    /**
     * Pixel sizes for 3, 7 and 11 dp; sizeClass is compared against these exact values to choose
     * drift ranges.
     */
    private float sizeSmall, sizeMedium, sizeLarge;
    private float spawnRadius; // Radius from center to create particles when tap is invoked
    private float minRadius, maxRadius, ringTolerance;

    public RippleParticles(Context context, int particleCount, Texture texture) {
        super(context, particleCount, texture);
        ringTolerance = CommonUtil.pxToWorld(CommonUtil.dpToPx(context, 2));
        minRadius = CommonUtil.pxToWorld(CommonUtil.dpToPx(context, 50));
        maxRadius = CommonUtil.pxToWorld(CommonUtil.dpToPx(context, 128));
        radius = centerX = centerY = 0f;
        // Sizes stay in pixels for the point-size slot, while every distance above is converted to
        // world units to match radius.
        sizeSmall = CommonUtil.dpToPx(context, 3);
        sizeMedium = CommonUtil.dpToPx(context, 7);
        sizeLarge = CommonUtil.dpToPx(context, 11);

        spawnRadius = CommonUtil.pxToWorld(CommonUtil.dpToPx(context, 35));
    }

    /**
     * Picks one of the three sizes with equal chance; the result becomes a particle's size class,
     * which selects its drift range.
     */
    private float randomSize() {
        int choice = random.nextInt(3);
        if (choice == 0) {
            return sizeSmall;
        } else if (choice == 1) {
            return sizeMedium;
        } else {
            return sizeLarge;
        }
    }

    // Random size with a slight variation
    private float randomScaledSize() {
        int choice = random.nextInt(3);
        float base;
        if (choice == 0) {
            base = sizeSmall;
        } else if (choice == 1) {
            base = sizeMedium;
        } else {
            base = sizeLarge;
        }
        // Slightly vary size between base*0.8 and base*0.85
        float scaleFactor = 0.8f + 0.05f * random.nextFloat();
        // For a 7 dp base this gives between 5.6 and 5.95 dp worth of pixels.
        return base * scaleFactor;
    }

    /**
     * Puts every particle on a circle of spawnRadius around the current center at a random angle,
     * points its direction outward from the center and restarts its lifetime clock, so all
     * particles begin fading together.
     */
    private void scatterParticles() {
        float r = spawnRadius;
        for (int i = 0; i < particleCount; i++) {
            Particle p = (Particle) particles.get(i);
            int index = i * 4;

            float angle = 6.283185f * random.nextFloat();
            float newX = centerX + r * (float) Math.cos(angle);
            float newY = centerY + r * (float) Math.sin(angle);

            float len = (float) Math.hypot(newX - centerX, newY - centerY);
            // len equals spawnRadius up to rounding, so the direction is the unit vector at that
            // angle; only a spawnRadius of 0 gives direction (0,0), and such a particle does not
            // move until it respawns.
            float scatterInv = (len != 0) ? 1.0f / len : 0f;
            p.dirX = (newX - centerX) * scatterInv;
            p.dirY = (newY - centerY) * scatterInv;

            // Larger particles drift slower here: with the factor 5, large ones get 0.5 to 2.5,
            // medium 1.5 to 3.5 and small 3.0 to 5.0. assignDrifts later replaces these with
            // unscaled ranges ordered the other way by size.
            if (p.sizeClass == sizeLarge) {
                p.drift = (0.1f + random.nextFloat() * 0.4f) * 5;
            } else if (p.sizeClass == sizeMedium) {
                p.drift = (0.3f + random.nextFloat() * 0.4f) * 5;
            } else {
                p.drift = (0.6f + random.nextFloat() * 0.4f) * 5;
            }

            p.spawnTime = System.currentTimeMillis();

            positionBuffer.put(index + 0, newX);
            positionBuffer.put(index + 1, newY);
            // Resets the first color slot, which updateParticles overwrites with the particle's
            // alpha each frame.
            colorBuffer.put(i * 3, 1f);
        }
    }

    /**
     * Returns updateRadius to its starting case, so small radii are treated as the saved phase
     * again and assignDrifts may run once more.
     */
    private void resetState() {
        useSavedRadius = true;
        driftsAssigned = false;
        phase = ParticleConfig.UnlockState.NONE;
    }

    /**
     * Because it overwrites the drifts from scatterParticles, the movement speed changes on the
     * first updateRadius call that leaves the saved-radius case.
     */
    private void assignDrifts() {
        if (!driftsAssigned) {
            for (int i = 0; i < particleCount; ++i) {
                Particle p = (Particle) particles.get(i);
                if (p.sizeClass == sizeSmall) p.drift = 0.1f + random.nextFloat() * 0.4f;
                else if (p.sizeClass == sizeMedium) p.drift = 0.3f + random.nextFloat() * 0.4f;
                else p.drift = 0.6f + random.nextFloat() * 0.4f;
            }
            driftsAssigned = true;
        }
    }

    @Override
    public void updateAlpha(float alpha) {
        this.alpha = alpha;
    }

    /**
     * r is in pixels. Only NONE is handled. Other phases keep the
     * converted radius as is, and 0 parks every particle at rest.
     */
    public void updateRadius(float r, ParticleConfig.UnlockState phase) {
        radius = CommonUtil.pxToWorld(r);
        this.phase = phase;
        switch (phase) {
            case NONE:
                // While useSavedRadius holds and the input is at most minRadius, particles are
                // pulled toward minRadius but respawn on the smaller savedRadius. Example:
                // minRadius 0.5 and an input of 0.2 give radius 0.5 and savedRadius 0.2.
                if (useSavedRadius && radius <= minRadius) {
                    // Save the current radius for respawning
                    savedRadius = radius;
                    // Temporarily make all particles use minRadius for this frame
                    radius = minRadius;
                    useSavedRadius = true;
                } else {
                    // Clamp to minRadius and reassign drift speeds once
                    useSavedRadius = false;
                    // Once this branch runs, useSavedRadius stays false until setCenter, so later
                    // small inputs are clamped to minRadius. A 0 input under NONE therefore never
                    // reaches the rest branch of updateParticles; only other phases do.
                    if (radius < minRadius) radius = minRadius;
                    assignDrifts();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setCenter(float x, float y) {
        // Maps the pixel point to world coordinates with the origin at the view's center and y
        // pointing up. Example: worldWidth 4 and pxToWorld(x) of 3 give centerX 1.
        centerX = CommonUtil.pxToWorld(x) - (worldWidth * 0.5f);
        centerY = (worldHeight * 0.5f) - CommonUtil.pxToWorld(y);

        resetState();

        scatterParticles();
    }

    @Override
    public void initHandles() {
        ShaderProgram program = getProgram();
        userAttribLocation = GLES20.glGetAttribLocation(program.getProgramId(), "aUserAttrib");
        alphaUniform = program.getUniformLocation("uAlpha");
        // glUniform1f applies to the program currently in use, so this and the per-frame upload
        // expect getProgram's program to be bound.
        GLES20.glUniform1f(alphaUniform, 1);
    }

    @Override
    protected void initParticles() {
        restX = getRestX();
        restY = getRestY();
        particleCount = getParticleCount();
        // Each particle takes four floats (x, y, a third slot kept at 0, and point size) plus
        // three color floats.
        float[] data = new float[particleCount * 4];
        float[] colorData = new float[particleCount * 3];
        for (int i = 0; i < particleCount; i++) {
            int index = i * 4;
            Particle p = new Particle(i);

            p.sizeClass = randomSize();
            p.size = randomScaledSize();            // Randomized size with variation
            // The int cast yields 1 to 5, so baseAlpha is one of 0.2, 0.4, 0.6, 0.8 or 1.0.
            p.baseAlpha = 0.2f * ((int) (5 * random.nextFloat() + 1));
            // The reciprocal of a lifetime of 600 to 1600 ms, so fadeProgress in updateParticles
            // reaches 1 after that many milliseconds.
            p.fadeRate = 1 / (600f + 1000f * random.nextFloat());

            // Every particle starts at the world origin until setCenter scatters it.
            data[index + 0] = 0;
            data[index + 1] = 0;
            data[index + 2] = 0f;
            data[index + 3] = p.size;

            float r = random.nextFloat();
            // Half the particles get 0 in the second color slot, three in ten get 0.3 and the rest
            // 0.4.
            float colG = (r < 0.5f) ? 0f : (r < 0.8f) ? 0.3f : 0.4f;
            colorData[i * 3 + 0] = 1f;
            colorData[i * 3 + 1] = colG;
            colorData[i * 3 + 2] = 0f;

            particles.add(p);
        }
        // glVertexAttribPointer reads these direct, native-order buffers from client memory,
        // starting at their current position, which is why it is reset to 0.
        positionBuffer = ByteBuffer.allocateDirect(data.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) positionBuffer.put(data)).position(0);
        colorBuffer = ByteBuffer.allocateDirect(colorData.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) colorBuffer.put(colorData)).position(0);
    }

    @Override
    protected void drawParticles() {
        ShaderProgram program = getProgram();
        // The 16-byte stride matches four floats per particle, and the 12-byte stride below
        // matches three.
        GLES20.glVertexAttribPointer(program.getPositionLocation(), 4, GLES20.GL_FLOAT, false, 4 * 4, positionBuffer);
        GLES20.glEnableVertexAttribArray(program.getPositionLocation());

        GLES20.glVertexAttribPointer(userAttribLocation, 3, GLES20.GL_FLOAT, false, 3 * 4, colorBuffer);
        GLES20.glEnableVertexAttribArray(userAttribLocation);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, getTexture().getTextureId());

        // One point per particle; the arrays are disabled and the texture unbound afterwards so
        // later draws do not inherit this state.
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, particleCount);

        GLES20.glDisableVertexAttribArray(program.getPositionLocation());
        GLES20.glDisableVertexAttribArray(userAttribLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    protected void updateParticles() {
        // updateAlpha only stores the value, and it reaches the shader here once per frame.
        GLES20.glUniform1f(alphaUniform, alpha);
        long now = System.currentTimeMillis();

        // Exact 0 only. This branch leaves size, color and spawnTime alone, so a particle whose
        // lifetime ran out while parked respawns on the first nonzero frame.
        if (radius == 0f) {
            for (int i = 0; i < particleCount; ++i) {
                int index = i * 4;
                positionBuffer.put(index + 0, restX);
                positionBuffer.put(index + 1, restY);
            }
            ((Buffer) positionBuffer).position(0);
        } else {
            float alpha, size;

            for (int i = 0; i < particleCount; ++i) {
                Particle p = (Particle) particles.get(i);
                int index = i * 4;

                // The previous frame's output is this frame's input, so positionBuffer carries the
                // positions between frames.
                float x = positionBuffer.get(index + 0);
                float y = positionBuffer.get(index + 1);
                float dx, dy;

                float curDist = (float) Math.hypot(centerX - x, centerY - y);

                // Both branches step along the particle's spawn direction by drift times a tenth
                // of its gap to the circle, so it eases in. Example: radius 1.0, distance 0.6 and
                // drift 2 move it 0.08 outward, and the step shrinks as the gap closes.
                if (curDist < radius) {
                    float delta = radius - curDist;
                    float speed = 0.1f * delta;
                    // Particle is inside radius, accelerate outward
                    dx = x + p.dirX * p.drift * speed;
                    dy = y + p.dirY * p.drift * speed;
                } else {
                    float delta = curDist - radius;
                    float speed = 0.1f * delta;
                    // Particle is beyond radius, pull in
                    dx = x - p.dirX * p.drift * speed;
                    dy = y - p.dirY * p.drift * speed;
                }

                float baseAlpha = p.baseAlpha;
                float baseSize = p.size;
                // The default AccelerateInterpolator squares its input. At 0.5 this gives alpha
                // 0.75 of baseAlpha and size 0.825 of p.size, and the fading alpha never goes
                // below 0.1.
                float fadeProgress = (now - p.spawnTime) * p.fadeRate;

                if (fadeProgress <= 1f) {
                    float e = interpolator.getInterpolation(fadeProgress);
                    alpha = baseAlpha * (1f - e);
                    if (alpha < 0.1f) alpha = 0.1f;
                    // As e reaches 1 the size falls to 0.3 of p.size.
                    size = baseSize * (1f - 0.7f * e);
                } else {
                    // An expired particle drops the step computed above and respawns on the circle
                    // at alpha 1, whatever its baseAlpha. With r equal to 0, dir becomes (0,0)
                    // and the particle sits at the center until it expires again.
                    float r = useSavedRadius ? savedRadius : radius;
                    float angle = 6.283185f * random.nextFloat();
                    dx = centerX + r * (float) Math.cos(angle);
                    dy = centerY + r * (float) Math.sin(angle);
                    alpha = 1f;
                    size = p.size;
                    p.spawnTime = now;

                    float lenPart = (float) Math.hypot(dx - centerX, dy - centerY);
                    float invPart = (lenPart != 0) ? 1.0f / lenPart : 0f;
                    p.dirX = (dx - centerX) * invPart;
                    p.dirY = (dy - centerY) * invPart;
                }

                // Slot 3 carries the point size, and the first color slot carries the alpha.
                positionBuffer.put(index + 0, dx);
                positionBuffer.put(index + 1, dy);
                positionBuffer.put(index + 3, size);
                colorBuffer.put(i * 3, alpha);
            }

            ((Buffer) positionBuffer).position(0);
            ((Buffer) colorBuffer).position(0);
        }
    }
}
