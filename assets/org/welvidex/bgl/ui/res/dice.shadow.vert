// Dice flattened along the light onto the receiver plane (z = 0 after u_receiver).
attribute vec3 a_position;
uniform mat4 u_projViewTrans;
uniform mat4 u_worldTrans;
uniform mat4 u_receiver;
uniform vec4 u_lightPos;
void main() {
	vec4 p = u_receiver * u_worldTrans * vec4(a_position, 1.0);
	vec3 l = u_lightPos.xyz;
	if (abs(l.z) < 0.001) l.z = 0.001;
	p.xyz -= l * (p.z / l.z);
	gl_Position = u_projViewTrans * p;
}
