// Tunnel shader: rings and spokes about the lower left corner, flying in with time.
// The rings are opaque and the gaps clear, so what lies under the tunnel shows through.
#define PROCESSING_COLOR_SHADER

uniform float time;

void main() {
	vec2 p = gl_FragCoord.xy / 64.0 + 0.01;
	float v = sin(6.0 * log(length(p)) - time * 4.0) * sin(atan(p.y, p.x) * 16.0 + time);
	gl_FragColor = vec4(0.5 + 0.5 * v, 0.3 + 0.3 * v, 0.8, smoothstep(0.0, 0.3, v));
}
