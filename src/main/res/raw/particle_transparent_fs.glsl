// Transparent fragment shader: draws the quad's texture faded by uAlpha.
precision mediump float;
uniform sampler2D uTexture;
uniform float uAlpha;
varying vec2 vTexCoord;

void main() {
    gl_FragColor = texture2D(uTexture, vTexCoord) * uAlpha;
}
