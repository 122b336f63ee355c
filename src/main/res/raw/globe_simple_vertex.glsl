// Billboards and the sky box: unlit, textured.
uniform mat4 u_MVPMatrix;
attribute vec4 a_Position;
attribute vec2 a_TexCoord0;
varying vec2 v_TexCoord;

void main() {
    v_TexCoord = a_TexCoord0;
    gl_Position = u_MVPMatrix * a_Position;
}
