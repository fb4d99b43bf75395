#include "sprite.head.glsl"
// Pressed look: colours darkened.
void main()
{
  vec4 c = v_color * texture2D(u_texture, v_texCoords);
  gl_FragColor = vec4(c.rgb * 0.65, c.a);
}
