precision mediump float;
uniform vec4 u_Color;
varying float v_Round;

void main() {
    if (v_Round > 0.5 && length(gl_PointCoord - vec2(0.5)) > 0.5) {
        discard;
    }
    gl_FragColor = vec4(u_Color.rgb * u_Color.a, u_Color.a);
}
