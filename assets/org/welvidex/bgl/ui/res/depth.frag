#ifdef GL_ES
precision mediump float;
#endif
// The depth packed into the four 8-bit channels.
void main() {
	vec4 e = fract(gl_FragCoord.z * vec4(1.0, 255.0, 65025.0, 16581375.0));
	gl_FragColor = e - e.yzww * vec4(1.0 / 255.0, 1.0 / 255.0, 1.0 / 255.0, 0.0);
}
