// Background vertex shader: draws the full-screen lock-screen image quad, passing world position for the hole.
uniform mat4 uMVPMatrix;
attribute vec4 aPosition;
attribute vec2 aTexCoord;
varying vec2 vTexCoord;
varying vec2 vPos;

void main() {
    gl_Position = uMVPMatrix * aPosition;
    vTexCoord = aTexCoord;
    vPos = aPosition.xy;
}
