#include "sprite.head.glsl"
// Distance-field text: the alpha channel holds the distance, 0.5 on the glyph edge.
void main()
{
  float d = texture2D(u_texture, v_texCoords).a;
  float a = smoothstep(0.4, 0.6, d);
  gl_FragColor = vec4(v_color.rgb, v_color.a * a);
}
