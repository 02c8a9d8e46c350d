// Particle vertex shader: draws textured point sprites (x, y, depth, pointSize) with per-particle alpha.
uniform mat4 uMVPMatrix;
uniform float uAlpha;
attribute vec4 aPosition;
attribute vec3 aUserAttrib;
varying float vAlpha;

void main() {
    gl_Position = uMVPMatrix * vec4(aPosition.xyz, 1.0);
    gl_PointSize = aPosition.w;
    vAlpha = aUserAttrib.x * uAlpha;
}
