// Globe earth and cloud spheres: lit per pixel, textured from the model's material.
uniform mat4 u_MVPMatrix;
uniform mat4 u_MVMatrix;
uniform mat3 u_NormalMatrix;
attribute vec4 a_Position;
attribute vec3 a_Normal;
attribute vec2 a_TexCoord0;
varying vec2 v_TexCoord;
varying vec3 v_Normal;
varying vec3 v_EyePosition;

void main() {
    v_TexCoord = a_TexCoord0;
    v_Normal = u_NormalMatrix * a_Normal;
    v_EyePosition = (u_MVMatrix * a_Position).xyz;
    gl_Position = u_MVPMatrix * a_Position;
}
