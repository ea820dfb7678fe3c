// A point, line or quad in one colour; with a point size, round dots.
attribute vec2 a_Position;
uniform float u_PointSize;
varying float v_Round;

void main() {
    gl_Position = vec4(a_Position, 0.0, 1.0);
    gl_PointSize = u_PointSize;
    v_Round = step(0.5, u_PointSize);
}
