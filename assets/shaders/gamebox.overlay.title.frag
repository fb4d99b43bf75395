#include "sprite.head.glsl"
// Title text on the box, blended over it.
void main()
{
  gl_FragColor = v_color * texture2D(u_texture, v_texCoords);
}
