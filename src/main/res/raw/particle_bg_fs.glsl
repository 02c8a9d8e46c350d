// Background fragment shader: draws the lock-screen image with a round hole cut around the touch point.
precision mediump float;
uniform sampler2D uTexture;
uniform float uAlpha;
uniform float uRadius;
uniform vec2 uDownPos;
varying vec2 vTexCoord;
varying vec2 vPos;

void main() {
    if (distance(vPos, uDownPos) < uRadius) {
        discard;
    }
    gl_FragColor = texture2D(uTexture, vTexCoord) * uAlpha;
}
