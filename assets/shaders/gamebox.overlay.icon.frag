#include "sprite.head.glsl"
// Icon on the box: opaque, lit like the box front.
uniform vec3 u_lightDir;
void main()
{
  vec4 c = v_color * texture2D(u_texture, v_texCoords);
  if (c.a < 0.05) discard;
  float light = 0.45 + 0.55 * max(dot(vec3(0.0, 0.0, 1.0), normalize(u_lightDir)), 0.0);
  gl_FragColor = vec4(c.rgb * light, 1.0);
}
