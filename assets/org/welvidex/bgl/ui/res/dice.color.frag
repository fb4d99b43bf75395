#ifdef GL_ES
precision mediump float;
#endif
// The face texture picks ink (dark marks) or body (light faces); ambient, diffuse and specular light it.
uniform sampler2D u_normalTexture;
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
void main() {
	vec3 base = mix(u_ink, u_body, texture2D(u_normalTexture, v_uv).r);
	vec3 n = normalize(v_normal);
	vec3 l = normalize(u_cameraSpaceLightDir);
	float d = max(dot(n, l), 0.0);
	float s = pow(max(dot(reflect(-l, n), normalize(v_view)), 0.0), max(u_shininess, 1.0));
	gl_FragColor = vec4(base * (u_ambient + u_diffuse * d) + vec3(u_specular * s), u_alpha);
}
