precision mediump float;
uniform sampler2D s_Texture;
varying vec2 v_TexCoord;

void main() {
    gl_FragColor = texture2D(s_Texture, v_TexCoord);
}
