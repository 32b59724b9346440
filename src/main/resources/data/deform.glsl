// Deform shader: bends the texture coordinates in a slight wave.
#define PROCESSING_TEXTURE_SHADER

uniform sampler2D texture;

varying vec4 vertColor;
varying vec4 vertTexCoord;

void main() {
	vec2 p = vertTexCoord.st;
	p += 0.004 * sin(p.yx * 24.0);
	gl_FragColor = texture2D(texture, p) * vertColor;
}
