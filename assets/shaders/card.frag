#include "sprite.head.glsl"
// Card faces: the texture tinted by the vertex colour.
void main()
{
  gl_FragColor = v_color * texture2D(u_texture, v_texCoords);
}
