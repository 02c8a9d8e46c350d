/*
 * Particle system that emits point sprites outward from a center in world units. initParticles
 * creates the particles with random size class, size, base alpha and fade rate. It packs vertex
 * data into two direct float buffers: four floats per particle (x, y, depth, size) and three
 * (alpha, green tint, 0). setCenter converts a pixel center to world coordinates, resets the mode
 * and places every particle on a circle of spreadRadius; setPullState sets the pull radius and
 * mode. Each update parks all particles while pullRadius is zero. Otherwise it pushes each
 * particle outward with fading alpha and shrinking size, and respawns expired ones on the pull
 * circle.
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

public class ParticleProgram extends ParticleSystem {

  /**
   * Four floats per particle: x, y, depth and point size.
   */
  private FloatBuffer positionBuffer = null;
  /**
   * Three floats per particle; only the first, the per-particle alpha, changes after
   * initParticles.
   */
  private FloatBuffer alphaBuffer = null;

  private float centerX = 0.0f;
  private float centerY = 0.0f;
  private AccelerateInterpolator interpolator = new AccelerateInterpolator();
  private ParticleConfig.UnlockState mode = ParticleConfig.UnlockState.NONE;
  /**
   * Three times the world diagonal; updateParticles uses it to scale step length by distance from
   * the center.
   */
  private float maxDistance = 0.0f;
  private float smallSize = 0.0f;
  private float mediumSize = 0.0f;
  private float largeSize = 0.0f;
  private int alphaLocation = -1;
  private float alpha = 1.0f;
  /**
   * World units; zero makes updateParticles park every particle instead of animating.
   */
  private float pullRadius = 0.0f;
  private int userAttribLocation = 0;
  private float spreadRadius = 0.0f;
  /**
   * 1 normally, raised to 15 by an UNLOCK pull and returned to 1 only by setCenter.
   */
  private float speedScale = 1.0f;
  private float travelDistance = 0.0f;
  private float width = 0.0f;
  private float height = 0.0f;
  private int particleCount = 0;

  public ParticleProgram(Context context, int particleCount, Texture texture) {
    super(context, particleCount, texture);

    speedScale = 1.0f;
    alpha = 1.0f;

    smallSize = CommonUtil.dpToPx(context, 3f);
    mediumSize = CommonUtil.dpToPx(context, 7f);
    largeSize = CommonUtil.dpToPx(context, 11f);
    travelDistance = CommonUtil.dpToPx(context, 1300f);
    spreadRadius = CommonUtil.pxToWorld(CommonUtil.dpToPx(context, 35f));
  }

  /**
   * nextInt(3) gives each of the three sizes an equal one-in-three chance.
   */
  private float randomSize() {
    float size = 0.0f;
    int val = this.random.nextInt(3);
    if (val == 0) {
      size = smallSize;
    } else if (val == 1) {
      size = mediumSize;
    } else {
      size = largeSize;
    }

    return size;
  }

  /**
   * Makes its own draw, so the result can come from a different class than the particle's
   * sizeClass. It returns 0.8 to 0.85 times the pick; for example, a mediumSize of 21 px yields
   * 16.8 to 17.85 px.
   */
  private float randomScaledSize() {
    float size = 0.0f;
    int val = this.random.nextInt(3);
    if (val == 0) {
      size = smallSize;
    } else if (val == 1) {
      size = mediumSize;
    } else {
      size = largeSize;
    }

    final float delta = 0.05f;
    final float base = 0.8f;
    return size * (base + delta * this.random.nextFloat());
  }

  private void resetParticles() {
    float radius = spreadRadius;

    for (int i = 0; i < particleCount; i++) {
      int posIdx = i * 4;
      Particle particle = (Particle) particles.get(i);

      // 6.283185 is 2π, so the angle is uniform over the full circle.
      float randomAngle = 6.283185f * this.random.nextFloat();
      float x = (float) Math.cos(randomAngle) * radius + centerX;
      float y = (float) Math.sin(randomAngle) * radius + centerY;

      float dis = (float) Math.hypot(x - centerX, y - centerY);
      // Every point lies on the spreadRadius circle, so dis equals the radius; a zero radius
      // yields a zero direction instead of a division by zero.
      float unitVec = dis != 0 ? (1f / dis) : 0.0f;
      particle.dirX = (x - centerX) * unitVec;
      particle.dirY = (y - centerY) * unitVec;

      // Exact float equality holds because sizeClass was assigned one of these three fields.
      if( particle.sizeClass == largeSize ){
        particle.drift = (0.1f + 0.4f * this.random.nextFloat());
      }
      else if( particle.sizeClass == mediumSize ){
        particle.drift = (0.3f + 0.4f * this.random.nextFloat());
      }
      else{
        particle.drift = (0.6f + 0.4f * this.random.nextFloat());
      }

      // After scaling, small particles drift 0.33 to 0.55, medium 0.165 to 0.385 and large 0.055
      // to 0.275, so smaller particles travel faster.
      particle.drift *= 0.55f;
      particle.spawnTime = System.currentTimeMillis();

      positionBuffer.put(posIdx + 0, x);
      positionBuffer.put(posIdx + 1, y);

      alphaBuffer.put(i * 3 + 0, 1.0f);
    }
  }

  private void resetMode() {
    mode = ParticleConfig.UnlockState.NONE;
    speedScale = 1f;
  }

  @Override
  public void updateAlpha(float alpha) {
    this.alpha = alpha;
  }

  /**
   * Modes other than UNLOCK leave speedScale unchanged, so a previous UNLOCK speed stays until
   * setCenter.
   */
  public void setPullState(float radius, ParticleConfig.UnlockState mode) {
    pullRadius = CommonUtil.pxToWorld(radius);
    this.mode = mode;
    if( this.mode == ParticleConfig.UnlockState.UNLOCK ){
      speedScale = 15.0f;
    }
  }

  @Override
  public void setCenter(float x, float y) {
    // Moves the origin to the screen center with y pointing up. For example, if pxToWorld(x) is
    // half of worldWidth, centerX becomes 0.
    centerX = CommonUtil.pxToWorld(x) - 0.5f * worldWidth;
    centerY = 0.5f * worldHeight - CommonUtil.pxToWorld(y);

    // The center is computed before resetParticles, which places every particle on a circle around
    // it.
    resetMode();
    resetParticles();
  }

  @Override
  public void initHandles() {
    ShaderProgram program = getProgram();
    // aUserAttrib receives alphaBuffer's three floats per particle.
    userAttribLocation = GLES20.glGetAttribLocation(program.getProgramId(), "aUserAttrib");
    alphaLocation = program.getUniformLocation("uAlpha");
    GLES20.glUniform1f(alphaLocation, 1.0f);
  }

  @Override
  protected void initParticles() {
    particleCount = getParticleCount();
    // For example, a world of 2 by 3.5 has a diagonal of about 4.03, giving a maxDistance of about
    // 12.09.
    maxDistance = (float) (3.0 * Math.hypot(worldWidth, worldHeight));
    width = worldWidth;
    height = worldHeight;

    float[] positions = new float[particleCount * 4];
    float[] alphas = new float[particleCount * 3];

    for (int i = 0; i < particleCount; i++) {
      int posIdx = i * 4;
      int alphaIdx = i * 3;

      Particle particle = new Particle(i);
      particle.sizeClass = randomSize();
      particle.size = randomScaledSize();
      // Since nextFloat is below 1, (int) (5r + 1) is 1 to 5, giving a base alpha of 0.2, 0.4,
      // 0.6, 0.8 or 1.0.
      particle.baseAlpha = 0.2f * ( (int) (5.0f * this.random.nextFloat() + 1) );
      // The lifetime is 600 to 1600 ms; fadeRate is its inverse, so elapsed time times fadeRate
      // reaches 1 exactly at the end of life.
      particle.fadeRate = 1.0f / (600.0f + 1000.0f * this.random.nextFloat());

      // Particles start at the origin until setCenter or an update moves them.
      positions[posIdx + 0] = 0.0f;
      positions[posIdx + 1] = 0.0f;
      positions[posIdx + 2] = particle.depth;
      positions[posIdx + 3] = particle.size;

      // The second component is 0 half the time, 0.3 for 30% and 0.4 for the remaining 20%.
      float rand = this.random.nextFloat();
      float g = 0.0f;
      if (rand < 0.5f) {
        g = 0.0f;
      } else if (rand < 0.8f) {
        g = 0.3f;
      } else {
        g = 0.4f;
      }

      alphas[alphaIdx + 0] = 1.0f;
      alphas[alphaIdx + 1] = g;
      alphas[alphaIdx + 2] = 0.0f;

      particles.add(particle);
    }

    // glVertexAttribPointer needs direct, native-order buffers; each is rewound to position 0 so
    // GL reads from the first particle.
    positionBuffer = ByteBuffer.allocateDirect(positions.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
    ((Buffer) positionBuffer.put(positions)).position(0);

    alphaBuffer = ByteBuffer.allocateDirect(alphas.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
    ((Buffer) alphaBuffer.put(alphas)).position(0);
  }

  @Override
  protected void drawParticles() {
    ShaderProgram program = getProgram();
    // Four floats per vertex, a 16-byte stride, matching the positionBuffer layout.
    GLES20.glVertexAttribPointer(program.getPositionLocation(), 4, GLES20.GL_FLOAT, false, 4 * 4, positionBuffer);
    GLES20.glEnableVertexAttribArray(program.getPositionLocation());

    GLES20.glVertexAttribPointer(userAttribLocation, 3, GLES20.GL_FLOAT, false, 3 * 4, alphaBuffer);
    GLES20.glEnableVertexAttribArray(userAttribLocation);

    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, getTexture().getTextureId());
    // One point is drawn per particle.
    GLES20.glDrawArrays(GLES20.GL_POINTS, 0, particleCount);

    GLES20.glDisableVertexAttribArray(program.getPositionLocation());
    GLES20.glDisableVertexAttribArray(userAttribLocation);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
  }

  @Override
  protected void updateParticles() {
    // The uniform applies the overall fade set by updateAlpha to every particle at once.
    GLES20.glUniform1f(alphaLocation, alpha);
    long currentTime = System.currentTimeMillis();

    // Without a pull radius all particles are parked at (width, height)
    if (pullRadius == 0.0f) {
      for (int i = 0; i < particleCount; i++) {
        int posIdx = i * 4;
        positionBuffer.put(posIdx + 0, width);
        positionBuffer.put(posIdx + 1, height);
      }

      ((Buffer) positionBuffer).position(0);
    } else {
      for (int i = 0; i < particleCount; i++) {
        Particle p = (Particle) particles.get(i);
        float alpha = 1.0f;
        int posIdx = i * 4;

        float x = positionBuffer.get(posIdx + 0);
        float y = positionBuffer.get(posIdx + 1);

        // The step grows as a particle moves away, since maxDistance - dis shrinks. With
        // maxDistance 12 and dis 2, scale is 0.1; once dis reaches maxDistance, scale falls back
        // to 1.
        float dis = (float) Math.hypot(centerX - x, centerY - y);
        float scale = maxDistance > dis ? 1f / (maxDistance - dis) : 1.0f;
        float delta = scale * travelDistance;
        float ox = 0.0f;
        float oy = 0.0f;
        float size = p.size;
        // The fraction of the particle's life used so far; 500 ms at a fadeRate of 1/1000 gives
        // 0.5.
        float timeDelta = (currentTime - p.spawnTime) * p.fadeRate;
        if( timeDelta <= 1.0f ) {
          // The default AccelerateInterpolator returns t squared. At 0.5 that is 0.25, which gives
          // alpha 0.75 times baseAlpha and size 0.825 times p.size.
          float t = this.interpolator.getInterpolation(timeDelta);
          // The step is applied once per update rather than per elapsed time, so travel speed
          // follows the frame rate.
          ox = p.dirX * p.drift * delta * speedScale + x;
          oy = y + delta * (p.dirY * p.drift) * speedScale;
          alpha = (1.0f - t) * p.baseAlpha;
          if( alpha < 0.1f ) {
            alpha = 0.1f;
          }
          size = (1.0f - 0.7f * t) * p.size;
        }
        else{
          // Respawn the particle on the pull circle around the center
          float randomAngle = 6.283185f * this.random.nextFloat();
          ox = (float) Math.cos(randomAngle) * pullRadius + centerX;
          oy = (float) Math.sin(randomAngle) * pullRadius + centerY;

          dis = (float) Math.hypot(ox - centerX, oy - centerY);
          float unitVec = dis != 0 ? (1f / dis) : 0.0f;
          p.dirX = (ox - centerX) * unitVec;
          p.dirY = (oy - centerY) * unitVec;
          p.spawnTime = currentTime;
        }

        positionBuffer.put(posIdx + 0, ox);
        positionBuffer.put(posIdx + 1, oy);
        // The depth component at offset 2 is never rewritten after initParticles.
        positionBuffer.put(posIdx + 3, size);

        alphaBuffer.put(i * 3 + 0, alpha);
      }

      ((Buffer) positionBuffer).position(0);
      ((Buffer) alphaBuffer).position(0);
    }
  }
}
