// Edge shader: lights up where the picture changes, brighter on the beat.
#define PROCESSING_TEXTURE_SHADER

uniform sampler2D texture;
uniform ivec2 resolution;
uniform float time;
uniform float beat;

varying vec4 vertColor;
varying vec4 vertTexCoord;

void main() {
	vec2 p = vertTexCoord.st;
	vec2 d = 1.0 / vec2(resolution);
	vec4 e = abs(texture2D(texture, p + vec2(d.x, 0.0)) - texture2D(texture, p - vec2(d.x, 0.0)))
		+ abs(texture2D(texture, p + vec2(0.0, d.y)) - texture2D(texture, p - vec2(0.0, d.y)));
	float glow = (1.0 + beat) * (0.75 + 0.25 * sin(time));
	gl_FragColor = vec4(e.rgb * glow, texture2D(texture, p).a) * vertColor;
}
