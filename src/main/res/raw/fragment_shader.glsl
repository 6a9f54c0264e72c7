// texture1: the frame (RGB), or its Y plane when bHWDecode is 1; texture2: the interleaved UV plane.
// bDrawWindow 1 draws the magnifier's frame and cross in plain white.
precision mediump float;
varying vec2 vTexCoord;
uniform sampler2D texture1;
uniform sampler2D texture2;
uniform int bHWDecode;
uniform int bDrawWindow;

void main() {
    if (bDrawWindow == 1) {
        gl_FragColor = vec4(1.0);
    } else if (bHWDecode == 1) {
        float y = texture2D(texture1, vTexCoord).r;
        vec2 uv = texture2D(texture2, vTexCoord).ra - vec2(0.5);
        gl_FragColor = vec4(y + 1.402 * uv.y, y - 0.344 * uv.x - 0.714 * uv.y, y + 1.772 * uv.x, 1.0);
    } else {
        gl_FragColor = texture2D(texture1, vTexCoord);
    }
}
