#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_colorMap;
uniform sampler2D u_depthMap;
uniform float u_alpha;
uniform float u_ambient;
varying vec2 v_uv;
varying vec4 v_light;
void main() {
	vec3 lp = v_light.xyz / v_light.w * 0.5 + 0.5;
	float stored = dot(texture2D(u_depthMap, lp.xy), vec4(1.0, 1.0 / 255.0, 1.0 / 65025.0, 1.0 / 16581375.0));
	float lit = lp.z - 0.005 > stored ? u_ambient : 1.0;
	vec4 c = texture2D(u_colorMap, v_uv);
	gl_FragColor = vec4(c.rgb * lit, c.a * u_alpha);
}
