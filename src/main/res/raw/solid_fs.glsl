// Solid fragment shader: draws the whole quad in its texture's centre colour at uAlpha.
precision mediump float;
uniform sampler2D uTexture;
uniform float uAlpha;
varying vec2 vTexCoord;

void main() {
    gl_FragColor = texture2D(uTexture, vec2(0.5)) * uAlpha;
}
