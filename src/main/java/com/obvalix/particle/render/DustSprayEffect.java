/*
 * Draws a ring of point sprites around a touch centre whose radius follows a pulled progress
 * value. The constructor fixes sizes and ring geometry. initParticles builds per-particle state
 * and two native float buffers. setCenter places the particles on a circle outside the ring, and
 * setProgress gives each particle a jittered target radius. Each frame, updateParticles moves
 * particles radially toward their target, fades and shrinks them over a life of 600 to 1600 ms,
 * and respawns them on the target circle; drawParticles then hands both buffers to GL as points. A
 * progress of zero parks all particles at the rest position instead.
 */
package com.obvalix.particle.render;

import android.content.Context;
import android.opengl.GLES20;
import android.view.animation.AccelerateInterpolator;

import com.obvalix.common.gl.CommonUtil;
import com.obvalix.common.gl.ParticleSystem;
import com.obvalix.common.gl.ShaderProgram;
import com.obvalix.common.gl.Texture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 围绕中心点的粒子环效果
 */
public class DustSprayEffect extends ParticleSystem {
    /** 透明度 */
    private float alpha = 1.0f;

    /** 透明度着色器 */
    private int alphaHandle = -1;

    /** 解锁状态 */
    private ParticleConfig.UnlockState unlockState = null;

    // 射线环动画相关参数
    /** 速度百分比 */
    private float speedScale = 1.0f;

    /** 起动位置x */
    private float startX = 0f;

    /** 起动位置y */
    private float startY = 0f;

    /** 外半径 */
    private float outerRadius = 0f;

    /** 加速插值器 */
    private AccelerateInterpolator interpolator = new AccelerateInterpolator();

    // 粒子尺寸配置
    /** 大尺寸 */
    private float sizeLarge = 0f;

    /** 中尺寸 */
    private float sizeMedium = 0f;

    /** 环体半径 */
    private float ringRadius = 0f;

    /** 公差 */
    private float tolerance = 0f;

    /** 特定属性专用浮点缓冲区 */
    private FloatBuffer attribBuffer = null;

    /** 粒子数量 */
    private int particleCount = 0;

    // 动画状态
    /** 上次进度 */
    private float lastProgress = 0f;

    /** 当前进度 */
    private float progress = 0f;

    /** 抖动量 */
    private float jitterAmount = 0f;

    // 环体参数
    /** 环体宽度 */
    private float ringWidth = 0f;

    /** 小尺寸 */
    private float sizeSmall = 0f;

    // OpenGL 资源句柄
    /** 自定义属性位置 */
    private int attribLocation = 0;

    /** 位置浮点缓冲区 */
    private FloatBuffer positionBuffer = null;

    /** x坐标轴的中心点 */
    private float centerX = 0f;

    /** y坐标轴的中心点 */
    private float centerY = 0f;

    /** 屏幕对角线 */
    private float screenDiagonal;

    /**
     *   DustSprayEffect构造方法
     */
    public DustSprayEffect(Context context, int particleCount, Texture texture) {
        // Ring width stays in dp-derived pixels, while tolerance, ringRadius and screenDiagonal
        // are converted to world units.
        super(context, particleCount, texture);
        // 初始化公差
        tolerance = CommonUtil.pxToWorld(CommonUtil.dpToPx(context, 2f));

        // 初始化环体半径及外半径
        ringRadius = CommonUtil.pxToWorld(CommonUtil.dpToPx(context, 50f));
        ringWidth = CommonUtil.dpToPx(context, 30f);
        // outerRadius anchors both the scatter circle (outerRadius + 1.5 * ringRadius) and the
        // progress floor that resetProgress sets, and it adds the two values as they are stored.
        outerRadius = ringRadius + ringWidth;

        // 初始化尺寸
        sizeSmall = CommonUtil.dpToPx(context, 4f);
        // These sizes stay in pixels because, through pickScaledSize, they are written into the
        // size slot of the position buffer.
        sizeMedium = CommonUtil.dpToPx(context, 8f);
        sizeLarge = CommonUtil.dpToPx(context, 12f);

        // 计算屏幕对角线
        screenDiagonal = CommonUtil.pxToWorld((float) Math.hypot(CommonUtil.getScreenWidth(context), CommonUtil.getScreenHeight(context)));

        // 初始化抖动量
        jitterAmount = CommonUtil.dpToPx(context, 1f) * 1.5f;
    }

    /**
     * 随机选择粒子尺寸
     *
     * @return 随机尺寸: 固定值
     */
    private float pickSize() {
        // Each of the three fixed sizes has a 1/3 chance. scatterParticles compares sizeClass to
        // these same fields with ==, so it must hold one of them exactly.
        final int v = random.nextInt(3);
        if (v == 0) return sizeSmall;
        if (v == 1) return sizeMedium;
        return sizeLarge;
    }

    /**
     * 随机选择粒子尺寸
     *
     * @return 随机尺寸：基于预定义集合的缩放大小
     */
    private float pickScaledSize() {
        final int v = random.nextInt(3);
        final float base;
        if (v == 0) base = sizeSmall;
        else if (v == 1) base = sizeMedium;
        else base = sizeLarge;
        // The scale falls in [0.80, 0.85), so an 8dp base becomes 6.4 to 6.8dp. It is drawn
        // independently of pickSize, so the drawn size and sizeClass can belong to different
        // classes.
        final float scale = 0.80f + random.nextFloat() * 0.05f;
        return base * scale;
    }

    /**
     * 散射粒子
     */
    private void scatterParticles() {
        // Places every particle on a circle of radius outerRadius + 1.5 * ringRadius at a random
        // angle, with an outward unit direction. Does nothing until initParticles has set
        // particleCount.
        for (int i = 0; i < particleCount; i++) {
            final int base = i * 4;
            final Particle p = (Particle) particles.get(i);
            final float angle = 6.283185f * random.nextFloat();
            // The spawn circle lies 1.5 ring radii beyond outerRadius, so particles start outside
            // the ring and are pulled inward once setProgress gives them a smaller target.
            final float radius = outerRadius + ringRadius * 1.5f;
            final float nx = centerX + (float) Math.cos(angle) * radius;
            final float ny = centerY + (float) Math.sin(angle) * radius;
            final float dx = nx - centerX;
            final float dy = ny - centerY;
            final float dist = (float) Math.hypot(dx, dy);
            // A zero radius gives a zero direction instead of dividing by zero; otherwise dirX,
            // dirY is the unit vector from centre to particle, which updateParticles keeps using
            // until a respawn.
            final float invDist = dist != 0.0f ? 1.0f / dist : 0.0f;
            p.dirX = dx * invDist;
            p.dirY = dy * invDist;
            // Drift, the factor that scales each step of this particle, grows with size class:
            // small draws from [0.1, 0.5), medium from [0.3, 0.7) and anything else from [0.6,
            // 1.0).
            if (p.sizeClass == sizeSmall) p.drift = 0.1f + random.nextFloat() * 0.4f;
            else if (p.sizeClass == sizeMedium) p.drift = 0.3f + random.nextFloat() * 0.4f;
            else p.drift = 0.6f + random.nextFloat() * 0.4f;
            // Restarts the life clock, so scattered particles begin at the start of their fade.
            p.spawnTime = System.currentTimeMillis();
            positionBuffer.put(base + 0, nx);
            positionBuffer.put(base + 1, ny);
            // Size is zeroed here, and updateParticles writes a real size on its next frame with
            // non-zero progress. Depth in slot 2 keeps the value initParticles gave it.
            positionBuffer.put(base + 3, 0.0f);
            // Sets the alpha attribute back to 1; slot 1, the type value, is left untouched.
            attribBuffer.put(i * 3 + 0, 1.0f);
        }
    }

    /**
     * 重置进度
     */
    private void resetProgress() {
        // With lastProgress at outerRadius, any later setProgress below outerRadius takes the
        // clamp branch there.
        lastProgress = outerRadius;
        // Clears the slow-down that a CANCEL applies.
        speedScale = 1.0f;
    }

    /**
     * 更新透明度
     *
     * @param alpha 透明度
     */
    @Override
    public void updateAlpha(float alpha) {
        // With no unlock, alpha is raised by half and capped at 1, so 0.5 gives 0.75 and 0.8 gives
        // 1.0. Before the first setProgress unlockState is null, so the input passes through
        // unchanged.
        if (unlockState == ParticleConfig.UnlockState.NONE) {
            this.alpha = alpha * 1.5f >= 1.0f ? 1.0f : alpha * 1.5f;
        } else {
            this.alpha = alpha;
        }
    }

    /**
     * 设置进度
     *
     * @param progress 进度值
     * @param unlockState 解锁状态
     */
    public void setProgress(float progress, ParticleConfig.UnlockState unlockState) {
        // The input is in pixels and is stored in world units so it can be compared with
        // ringRadius.
        this.progress = CommonUtil.pxToWorld(progress);
        this.unlockState = unlockState;

        // This is the floor offset: minus the screen diagonal on CANCEL, otherwise 30% of how far
        // progress exceeds ringRadius.
        final float minProgress =
                this.unlockState == ParticleConfig.UnlockState.CANCEL
                        ? -screenDiagonal
                        : (this.progress - ringRadius) * 0.3f;
        if (this.unlockState == ParticleConfig.UnlockState.CANCEL) {
            // Cancel slows every radial step in updateParticles to 6%, and only resetProgress
            // restores it.
            speedScale = 0.06f;
        }
        // When progress falls below the last clamped value, it becomes outerRadius minus the
        // offset. On CANCEL that is outerRadius plus the screen diagonal, which sends the ring off
        // screen. Otherwise, with ringRadius 10, outerRadius 40 and progress 20, the offset is 3
        // and progress becomes 37.
        if (Float.compare(this.progress, lastProgress) < 0) {
            this.progress = outerRadius - minProgress;
            lastProgress = this.progress;
        }
        for (int i = 0; i < particleCount; i++) {
            final Particle p = (Particle) particles.get(i);
            // Each target is the progress plus a uniform jitter within plus or minus jitterAmount
            // (1.5 dp in pixels), which spreads the edge of the ring.
            p.targetRadius = this.progress + (random.nextFloat() * 2f - 1f) * jitterAmount;
        }
    }

    /**
     *   设置中心点
     *
     * @param cx 中心点x
     * @param cy 中心点y
     */
    @Override
    public void setCenter(float cx, float cy) {
        // Converts a pixel position (origin at top left, y down) to world coordinates centred on
        // the view with y up.
        centerX = CommonUtil.pxToWorld(cx) - worldWidth * 0.5f;
        centerY = worldHeight * 0.5f - CommonUtil.pxToWorld(cy);
        // The centre must be set before scatterParticles, which places particles around it.
        resetProgress();
        scatterParticles();
    }

    /**
     *   初始化着色器
     */
    @Override
    public void initHandles() {
        final ShaderProgram program = getProgram();
        // aUserAttrib reads three floats per particle from attribBuffer: alpha, a type value and a
        // zero.
        attribLocation = GLES20.glGetAttribLocation(program.getProgramId(), "aUserAttrib");
        alphaHandle = program.getUniformLocation("uAlpha");
        // Starts opaque; updateParticles uploads the current alpha each frame.
        GLES20.glUniform1f(alphaHandle, 1.0f);
    }

    /**
     *   创建缓存
     */
    @Override
    protected void initParticles() {
        // This rest position is where updateParticles parks the particles while progress is zero.
        startX = getRestX();
        startY = getRestY();
        particleCount = getParticleCount();
        // Four floats per particle: x, y, depth and size. drawParticles uses the matching 16-byte
        // stride.
        final float[] positions = new float[particleCount * 4];
        // Three floats per particle: alpha, type value and a zero, read with a 12-byte stride.
        final float[] attributes = new float[particleCount * 3];
        for (int i = 0; i < particleCount; i++) {
            final Particle p = new Particle(i);
            final int base = i * 4;
            p.sizeClass = pickSize();
            p.size = pickScaledSize();
            // The cast truncates to 1 through 5, so baseAlpha is one of 0.2, 0.4, 0.6, 0.8 or 1.0.
            p.baseAlpha = (int) (random.nextFloat() * 5f + 1f) * 0.2f;
            // A life of 600 to 1600 ms is stored as its inverse, so elapsed milliseconds times
            // fadeRate reach 1 at the end of life; a 1000 ms life gives 0.001.
            p.fadeRate = 1f / (600f + random.nextFloat() * 1000f);
            positions[base + 0] = 0.0f;
            positions[base + 1] = 0.0f;
            positions[base + 2] = p.depth;
            positions[base + 3] = p.size;
            final float r = random.nextFloat();
            final float typeVal;
            // Half the particles get 0, 30% get 0.3 and 20% get 0.4.
            if (r < 0.5f) typeVal = 0.0f;
            else if (r < 0.8f) typeVal = 0.3f;
            else typeVal = 0.4f;

            final int attribBase = i * 3;
            attributes[attribBase + 0] = 1.0f;
            attributes[attribBase + 1] = typeVal;
            attributes[attribBase + 2] = 0.0f;
            particles.add(p);
        }
        // GL reads client-side attribute arrays from direct buffers in native byte order, and the
        // position is reset to 0 so reads start at the first particle.
        positionBuffer = ByteBuffer.allocateDirect(positions.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        positionBuffer.put(positions).position(0);
        attribBuffer = ByteBuffer.allocateDirect(attributes.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        attribBuffer.put(attributes).position(0);
    }

    /**
     *   绘制
     */
    @Override
    protected void drawParticles() {
        final ShaderProgram program = getProgram();
        // Size 4 and stride 16 match the x, y, depth, size layout; the attribute pointer below
        // uses stride 12 for three floats.
        GLES20.glVertexAttribPointer(program.getPositionLocation(), 4, GLES20.GL_FLOAT, false, 16, positionBuffer);
        GLES20.glEnableVertexAttribArray(program.getPositionLocation());
        GLES20.glVertexAttribPointer(attribLocation, 3, GLES20.GL_FLOAT, false, 12, attribBuffer);
        GLES20.glEnableVertexAttribArray(attribLocation);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, getTexture().getTextureId());
        // Draws one point per particle, with the particle bitmap bound on texture unit 0.
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, particleCount);
        GLES20.glDisableVertexAttribArray(program.getPositionLocation());
        // The arrays and the texture binding are released so the next system's draw starts without
        // them.
        GLES20.glDisableVertexAttribArray(attribLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     *   更新
     */
    @Override
    protected void updateParticles() {
        // Alpha is uploaded every frame because updateAlpha only stores it.
        GLES20.glUniform1f(alphaHandle, alpha);
        final long now = System.currentTimeMillis();
        // Zero progress parks every particle at the rest position and leaves size and alpha as
        // they were.
        if (progress == 0.0f) {
            for (int i = 0; i < particleCount; i++) {
                final int base = i * 4;
                positionBuffer.put(base + 0, startX);
                positionBuffer.put(base + 1, startY);
            }
            positionBuffer.position(0);
        } else {
            for (int i = 0; i < particleCount; i++) {
                final int base = i * 4;
                final Particle particle = (Particle) particles.get(i);
                float px = positionBuffer.get(base + 0);
                final float py = positionBuffer.get(base + 1);
                // The distance from the centre decides the move. dirX, dirY stay the outward
                // direction fixed at scatter or respawn, so particles travel along that line.
                final float dx = centerX - px;
                final float dy = centerY - py;
                final float dist = (float) Math.hypot(dx, dy);

                final float newX;
                final float newY;
                final float sizeUpdate;
                final float particleAlpha;

                final float posX;
                final float posY;
                // Inside the tolerance band the particle wobbles along its direction by a jitter
                // in [-0.25, 0.25), scaled by drift and speedScale.
                if (Math.abs(dist - (particle.targetRadius)) < tolerance) {
                    final float jitter = (random.nextFloat() - 0.5f) * 0.5f;
                    posX = px + particle.dirX * particle.drift * jitter * speedScale;
                    posY = py + particle.dirY * particle.drift * jitter * speedScale;
                } else if (dist < (particle.targetRadius)) {

                    // Inside the target it steps outward by a tenth of the gap, scaled by drift
                    // and speed; a gap of 10 with drift 0.5 and speed 1 gives a step of 0.5.
                    float pull = 0.1f * (particle.targetRadius - dist);
                    posX = px + particle.dirX * particle.drift * pull * speedScale;
                    posY = py + particle.dirY * particle.drift * pull * speedScale;
                } else {
                    // Outside the target the same rule steps inward.
                    float pull = 0.1f * (dist - particle.targetRadius);
                    posX = px - particle.dirX * particle.drift * pull * speedScale;
                    posY = py - particle.dirY * particle.drift * pull * speedScale;
                }
                // The life fraction is elapsed milliseconds times fadeRate: 0 at spawn and 1 at
                // the end of life.
                final float timeSinceCreation = (now - particle.spawnTime) * particle.fadeRate;
                if (timeSinceCreation <= 1.0f) {
                    // AccelerateInterpolator with its default factor returns t squared, so the
                    // fade starts slowly: t of 0.5 gives 0.25, which makes alpha baseAlpha * 0.75
                    // and size * 0.825.
                    final float fraction = interpolator.getInterpolation(timeSinceCreation);
                    newX = posX;
                    newY = posY;
                    final float newAlpha = particle.baseAlpha * (1.0f - fraction);
                    // Alpha never drops below 0.1, and size shrinks to 30% at the end of life.
                    particleAlpha = newAlpha < 0.1f ? 0.1f : newAlpha;
                    sizeUpdate = particle.size * (1.0f - fraction * 0.7f);
                } else {
                    // 生命周期结束，在目标半径上重新生成
                    final float angle = 6.283185f * random.nextFloat();
                    // Respawns the particle at a random angle on the target circle with a new
                    // outward direction, full size and alpha 1, and restarts its life clock.
                    float nx = centerX + (float) Math.cos(angle) * particle.targetRadius;
                    float ny = centerY + (float) Math.sin(angle) * particle.targetRadius;
                    final float dx2 = nx - centerX;
                    final float dy2 = ny - centerY;
                    final float d2 = (float) Math.hypot(dx2, dy2);
                    final float inv = d2 != 0.0f ? 1.0f / d2 : 0.0f;
                    particle.dirX = dx2 * inv;
                    particle.dirY = dy2 * inv;
                    newX = nx;
                    newY = ny;
                    sizeUpdate = particle.size;
                    particle.spawnTime = now;
                    particleAlpha = 1.0f;
                }
                positionBuffer.put(base + 0, newX);
                positionBuffer.put(base + 1, newY);
                positionBuffer.put(base + 3, sizeUpdate);
                attribBuffer.put(i * 3 + 0, particleAlpha);
            }
            positionBuffer.position(0);
            attribBuffer.position(0);
        }
    }

}
