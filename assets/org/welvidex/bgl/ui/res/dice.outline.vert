// Dice pushed out along their normals, drawn back faces only, to ring them with a line.
attribute vec3 a_position;
attribute vec3 a_normal;
uniform mat4 u_projViewTrans;
uniform mat4 u_worldTrans;
void main() {
	gl_Position = u_projViewTrans * u_worldTrans * vec4(a_position + normalize(a_normal) * 0.04, 1.0);
}
