// Pattern shader: crossing waves that move with time, opaque on their crests.
#define PROCESSING_COLOR_SHADER

uniform float time;

void main() {
	vec2 p = gl_FragCoord.xy / 48.0;
	float v = sin(p.x + time) + sin(p.y - time) + sin(length(p) + time * 2.0);
	gl_FragColor = vec4(0.5 + 0.5 * sin(v), 0.5 + 0.5 * cos(v), 0.6, smoothstep(0.5, 1.5, v));
}
