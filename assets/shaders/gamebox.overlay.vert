// Icon and title quads drawn by the batch in box units (the batch's matrix carries the group
// scale), placed just in front of the box's front face.
attribute vec4 a_position;
attribute vec4 a_color;
attribute vec2 a_texCoord0;
uniform mat4 u_projTrans;
uniform mat4 u_projViewTrans;
uniform mat4 u_worldTrans;
varying vec4 v_color;
varying vec2 v_texCoords;
void main()
{
  v_color = a_color;
  v_texCoords = a_texCoord0;
  // The batch's own depth (its default z) is not box depth: the quads lie on the front face.
  vec4 p = u_projTrans * vec4(a_position.xy, 0.0, 1.0);
  gl_Position = u_projViewTrans * u_worldTrans * vec4(p.xy, 0.002, 1.0);
}
