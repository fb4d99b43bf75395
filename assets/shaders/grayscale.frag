#include "sprite.head.glsl"
// Disabled look: luminance only, slightly dimmed.
void main()
{
  vec4 c = v_color * texture2D(u_texture, v_texCoords);
  float l = dot(c.rgb, vec3(0.299, 0.587, 0.114)) * 0.8;
  gl_FragColor = vec4(l, l, l, c.a);
}
