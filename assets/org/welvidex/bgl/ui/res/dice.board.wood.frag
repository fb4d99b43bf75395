#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_colorMap;
uniform sampler2D u_depthMap;
uniform vec3 u_cameraSpaceLightDir;
uniform float u_alpha;
uniform float u_ambient;
uniform float u_diffuse;
uniform float u_specular;
uniform float u_shininess;
varying vec3 v_normal;
varying vec3 v_view;
varying vec2 v_uv;
varying vec4 v_light;
void main() {
	vec3 lp = v_light.xyz / v_light.w * 0.5 + 0.5;
	float stored = dot(texture2D(u_depthMap, lp.xy), vec4(1.0, 1.0 / 255.0, 1.0 / 65025.0, 1.0 / 16581375.0));
	float lit = lp.z - 0.005 > stored ? 0.0 : 1.0;
	vec3 n = normalize(v_normal);
	vec3 l = normalize(u_cameraSpaceLightDir);
	float d = max(dot(n, l), 0.0) * lit;
	float s = pow(max(dot(reflect(-l, n), normalize(v_view)), 0.0), max(u_shininess, 1.0)) * lit;
	vec4 c = texture2D(u_colorMap, v_uv);
	gl_FragColor = vec4(c.rgb * (u_ambient + u_diffuse * d) + vec3(u_specular * s), c.a * u_alpha);
}
