// Clouds: like the earth, but the texture's alpha is kept so the earth shows through.
precision mediump float;
uniform sampler2D s_Texture;
uniform vec4 u_material_specular_color;
uniform float u_phong_shininess;
varying vec2 v_TexCoord;
varying vec3 v_Normal;
varying vec3 v_EyePosition;

void main() {
    vec3 normal = normalize(v_Normal);
    vec3 light = normalize(vec3(0.25, 0.6, 0.75));
    vec3 eye = normalize(-v_EyePosition);
    float diffuse = max(dot(normal, light), 0.0);
    float specular = pow(max(dot(reflect(-light, normal), eye), 0.0), max(u_phong_shininess, 1.0));
    vec4 color = texture2D(s_Texture, v_TexCoord);
    gl_FragColor = vec4(color.rgb * (0.2 + 0.8 * diffuse) + u_material_specular_color.rgb * specular, color.a);
}
