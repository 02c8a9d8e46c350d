// Particle fragment shader: draws the premultiplied sprite texture scaled by the particle alpha.
precision mediump float;
uniform sampler2D uTexture;
varying float vAlpha;

void main() {
    gl_FragColor = texture2D(uTexture, gl_PointCoord) * vAlpha;
}
