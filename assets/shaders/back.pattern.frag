#include "sprite.head.glsl"
// Tiled background pattern tinted by the corner colours.
uniform vec2 u_texScale;
void main()
{
  vec4 t = texture2D(u_texture, fract(v_texCoords * u_texScale));
  gl_FragColor = vec4(v_color.rgb * t.rgb, v_color.a);
}
