#ifdef GL_ES
precision mediump float;
#endif
uniform vec4 u_color;
void main() {
	gl_FragColor = vec4(vec3(0.0) * u_color.rgb, 0.6 * u_color.a);
}
