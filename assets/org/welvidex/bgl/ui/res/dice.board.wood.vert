// The wooden rim of the dice board, lit in camera space and shadowed by the dice.
attribute vec3 a_position;
attribute vec3 a_normal;
attribute vec2 a_texCoord0;
uniform mat4 u_projTrans;
uniform mat4 u_worldViewTrans;
uniform mat4 u_worldTrans;
uniform mat4 u_lightProjTrans;
varying vec3 v_normal;
varying vec3 v_view;
varying vec2 v_uv;
varying vec4 v_light;
void main() {
	vec4 p = u_worldViewTrans * vec4(a_position, 1.0);
	v_normal = normalize((u_worldViewTrans * vec4(a_normal, 0.0)).xyz);
	v_view = -p.xyz;
	v_uv = a_texCoord0;
	v_light = u_lightProjTrans * u_worldTrans * vec4(a_position, 1.0);
	gl_Position = u_projTrans * p;
}
