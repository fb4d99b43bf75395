// A textured overlay over the dice board.
attribute vec3 a_position;
attribute vec2 a_texCoord0;
uniform mat4 u_mvp;
varying vec2 v_uv;
void main() {
	v_uv = a_texCoord0;
	gl_Position = u_mvp * vec4(a_position, 1.0);
}
