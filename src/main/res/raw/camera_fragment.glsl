// The NV21 camera frame: Y in one texture, the interleaved V and U in the luminance and alpha of another.
precision mediump float;
uniform sampler2D u_TextureY;
uniform sampler2D u_TextureVU;
varying vec2 v_TexCoord;

void main() {
    float y = texture2D(u_TextureY, v_TexCoord).r;
    vec4 vu = texture2D(u_TextureVU, v_TexCoord);
    float v = vu.r - 0.5;
    float u = vu.a - 0.5;
    gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);
}
