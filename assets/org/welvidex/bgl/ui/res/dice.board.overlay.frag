#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_colorMap;
uniform float u_alpha;
varying vec2 v_uv;
void main() {
	vec4 c = texture2D(u_colorMap, v_uv);
	gl_FragColor = vec4(c.rgb, c.a * u_alpha);
}
