// The carpet of the dice board, textured, in the light's depth map for the dice shadows.
attribute vec3 a_position;
attribute vec2 a_texCoord0;
uniform mat4 u_mvp;
uniform mat4 u_lightProjTrans;
varying vec2 v_uv;
varying vec4 v_light;
void main() {
	v_uv = a_texCoord0;
	v_light = u_lightProjTrans * vec4(a_position, 1.0);
	gl_Position = u_mvp * vec4(a_position, 1.0);
}
