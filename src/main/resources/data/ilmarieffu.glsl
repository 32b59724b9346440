// Gradient shader: loaded and given the screen size, not drawn by the demo.
#define PROCESSING_COLOR_SHADER

uniform vec2 resolution;

void main() {
	gl_FragColor = vec4(gl_FragCoord.xy / resolution, 0.5, 1.0);
}
