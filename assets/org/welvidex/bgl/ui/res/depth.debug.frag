#ifdef GL_ES
precision mediump float;
#endif
// The depth map in grey.
uniform sampler2D u_depthMap;
varying vec2 v_uv;
void main() {
	float d = dot(texture2D(u_depthMap, v_uv), vec4(1.0, 1.0 / 255.0, 1.0 / 65025.0, 1.0 / 16581375.0));
	gl_FragColor = vec4(vec3(d), 1.0);
}
