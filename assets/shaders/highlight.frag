#include "sprite.head.glsl"
// Hover look: colours lifted a third of the way to white.
void main()
{
  vec4 c = v_color * texture2D(u_texture, v_texCoords);
  gl_FragColor = vec4(mix(c.rgb, vec3(1.0), 0.33), c.a);
}
