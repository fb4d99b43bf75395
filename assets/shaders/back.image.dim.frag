#include "sprite.head.glsl"
// Tiled image (wood) with its own colours, dimmed toward the edges.
uniform vec2 u_texScale;
void main()
{
  vec4 t = texture2D(u_texture, fract(v_texCoords * u_texScale));
  vec2 p = v_texCoords - vec2(0.5);
  float dim = 1.0 - dot(p, p) * 1.2;
  gl_FragColor = vec4(mix(t.rgb, v_color.rgb, 0.25) * dim, v_color.a);
}
