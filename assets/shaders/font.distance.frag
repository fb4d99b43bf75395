#include "sprite.head.glsl"
// Distance-field text: the alpha channel holds the distance, 0.5 on the glyph edge.
void main()
{
  vec4 t = texture2D(u_texture, v_texCoords);
  float a = smoothstep(0.4, 0.6, t.a);
  gl_FragColor = vec4(v_color.rgb * t.rgb, v_color.a * a);
}
