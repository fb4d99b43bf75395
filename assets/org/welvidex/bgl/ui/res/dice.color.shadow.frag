#ifdef GL_ES
precision mediump float;
#endif
// As dice.color; where the depth map holds something nearer the light, only ambient light remains.
uniform sampler2D u_normalTexture;
uniform sampler2D u_depthMap;
uniform vec3 u_cameraSpaceLightDir;
uniform float u_alpha;
uniform float u_ambient;
uniform float u_diffuse;
uniform float u_specular;
uniform float u_shininess;
uniform vec3 u_body;
uniform vec3 u_ink;
varying vec3 v_normal;
varying vec3 v_view;
varying vec2 v_uv;
varying vec4 v_light;
void main() {
	vec3 lp = v_light.xyz / v_light.w * 0.5 + 0.5;
	float stored = dot(texture2D(u_depthMap, lp.xy), vec4(1.0, 1.0 / 255.0, 1.0 / 65025.0, 1.0 / 16581375.0));
	float lit = lp.z - 0.005 > stored ? 0.0 : 1.0;
	vec3 base = mix(u_ink, u_body, texture2D(u_normalTexture, v_uv).r);
	vec3 n = normalize(v_normal);
	vec3 l = normalize(u_cameraSpaceLightDir);
	float d = max(dot(n, l), 0.0) * lit;
	float s = pow(max(dot(reflect(-l, n), normalize(v_view)), 0.0), max(u_shininess, 1.0)) * lit;
	gl_FragColor = vec4(base * (u_ambient + u_diffuse * d) + vec3(u_specular * s), u_alpha);
}
