#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
uniform vec3 u_lightDir;
uniform float u_alpha;
varying vec3 v_normal;
varying vec2 v_texCoords;
void main()
{
  float light = 0.45 + 0.55 * max(dot(normalize(v_normal), normalize(u_lightDir)), 0.0);
  vec4 t = texture2D(u_texture, v_texCoords);
  gl_FragColor = vec4(t.rgb * light, u_alpha);
}
