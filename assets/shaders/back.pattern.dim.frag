#include "sprite.head.glsl"
// Tiled background pattern, dimmed toward the edges.
uniform vec2 u_texScale;
void main()
{
  vec4 t = texture2D(u_texture, fract(v_texCoords * u_texScale));
  vec2 p = v_texCoords - vec2(0.5);
  float dim = 1.0 - dot(p, p) * 1.2;
  gl_FragColor = vec4(v_color.rgb * t.rgb * dim, v_color.a);
}
