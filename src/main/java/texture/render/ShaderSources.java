/*
 * Each getter builds its GLSL ES 3.00 source as a new string. Several programs reuse another
 * program's getter, so the matrix vertex stage, the full-frame vertex stage and the opacity
 * fragment stage are each written only once. Programs with the matrix stage expect a uniform mat4
 * named matrix. Every program samples a uniform named Texture0, which GLSL starts at texture unit
 * 0 until it is set.
 */
package texture.render;

/**
 * GLSL ES 3.00 sources of the built-in programs that {@link ShaderProgramCache} links by name.
 * Attribute and uniform names are the ones {@link RenderWorker} looks up on each program.
 */
public final class ShaderSources {

    /**
     * The class has only static getters, so it has no instances.
     */
    private ShaderSources() {
    }

    /** "glsl": attributes bound by location (0 position, 1 texture coords). */
    public static String getVertexShader() {
        // matrix takes Position to clip space, and the texture coordinates pass unchanged to the
        // fragment stage.
        return "#version 300 es\n"
                + "layout(location = 0) in vec3 Position;\n"
                + "layout(location = 1) in vec2 TextureCoords;\n"
                + "uniform mat4 matrix;\n"
                + "out vec2 vTexCoord;\n"
                + "void main() {\n"
                + "    gl_Position = matrix * vec4(Position, 1.0);\n"
                + "    vTexCoord = TextureCoords;\n"
                + "}\n";
    }

    public static String getFragmentShader() {
        // Samples Texture0 at the interpolated coordinate and changes nothing else.
        return "#version 300 es\n"
                + "precision mediump float;\n"
                + "uniform sampler2D Texture0;\n"
                + "in vec2 vTexCoord;\n"
                + "out vec4 fragColor;\n"
                + "void main() {\n"
                + "    fragColor = texture(Texture0, vTexCoord);\n"
                + "}\n";
    }

    /**
     * "glsl-transition": a layer drawn through its matrix with an opacity. RenderWorker looks its
     * attributes up by name, which the fixed locations of the "glsl" stage also serve.
     */
    public static String getTransitionVertexShader() {
        return getVertexShader();
    }

    public static String getTransitionFragmentShader() {
        // All four channels are scaled, so opacity 0.5 turns opaque red (1, 0, 0, 1) into (0.5, 0,
        // 0, 0.5).
        return "#version 300 es\n"
                + "precision mediump float;\n"
                + "uniform sampler2D Texture0;\n"
                + "uniform float opacity;\n"
                + "in vec2 vTexCoord;\n"
                + "out vec4 fragColor;\n"
                + "void main() {\n"
                + "    fragColor = texture(Texture0, vTexCoord) * opacity;\n"
                + "}\n";
    }

    /** "glsl-oes" and "glsl-filter": the vertex stage is the matrix one. */
    public static String getOesVertexShader() {
        return getTransitionVertexShader();
    }

    public static String getOesFragmentShader() {
        // samplerExternalOES reads external textures, such as those a SurfaceTexture fills. It
        // needs the GL_OES_EGL_image_external_essl3 extension line before it.
        return "#version 300 es\n"
                + "#extension GL_OES_EGL_image_external_essl3 : require\n"
                + "precision mediump float;\n"
                + "uniform samplerExternalOES Texture0;\n"
                + "in vec2 vTexCoord;\n"
                + "out vec4 fragColor;\n"
                + "void main() {\n"
                + "    fragColor = texture(Texture0, vTexCoord);\n"
                + "}\n";
    }

    /** "glsl-filter": pass-through of an external texture. */
    public static String getFilterFragmentShader() {
        // The same source as the OES fragment stage.
        return getOesFragmentShader();
    }

    /** "glsl-demo": full-frame quad, no matrix. */
    public static String getDemoVertexShader() {
        // This stage has no matrix and no fixed locations, so a quad from -1 to 1 on both axes
        // fills the viewport.
        return "#version 300 es\n"
                + "in vec3 Position;\n"
                + "in vec2 TextureCoords;\n"
                + "out vec2 vTexCoord;\n"
                + "void main() {\n"
                + "    gl_Position = vec4(Position, 1.0);\n"
                + "    vTexCoord = TextureCoords;\n"
                + "}\n";
    }

    /** Fades the texture in as progress goes from 0 to 1. */
    public static String getDemoFragmentShader() {
        // A progress of 0.4 keeps 40 percent of every channel. A progress of 1.7 is clamped to 1,
        // and -0.2 is clamped to 0.
        return "#version 300 es\n"
                + "precision mediump float;\n"
                + "uniform sampler2D Texture0;\n"
                + "uniform float progress;\n"
                + "in vec2 vTexCoord;\n"
                + "out vec4 fragColor;\n"
                + "void main() {\n"
                + "    fragColor = texture(Texture0, vTexCoord) * clamp(progress, 0.0, 1.0);\n"
                + "}\n";
    }

    public static String getFxaaVertexShader() {
        // Uses the full-frame stage, so FXAA runs as a pass over the whole frame.
        return getDemoVertexShader();
    }

    /** One FXAA pass: blur along the local edge direction unless it leaves the local luma range. */
    public static String getFxaaFragmentShader() {
        // px is one texel, for example (1/1920, 1/1080) for a 1920x1080 frame. dir follows the
        // edge found from the four diagonal lumas. reduce keeps the divisor above zero, and
        // dividing by the smaller component stretches dir to at most 8 texels. a averages two taps
        // at one sixth of dir on either side, and b adds the two taps at half of dir. If b's luma
        // leaves the range of the five lumas, b has crossed an edge and a is used instead. In a
        // flat area dir is 0, so every tap reads the centre texel.
        return "#version 300 es\n"
                + "precision highp float;\n"
                + "uniform sampler2D Texture0;\n"
                + "uniform vec2 frameBufSize;\n"
                + "in vec2 vTexCoord;\n"
                + "out vec4 fragColor;\n"
                + "const float SPAN_MAX = 8.0;\n"
                + "const float REDUCE_MUL = 1.0 / 8.0;\n"
                + "const float REDUCE_MIN = 1.0 / 128.0;\n"
                + "void main() {\n"
                + "    vec2 px = 1.0 / frameBufSize;\n"
                + "    vec3 luma = vec3(0.299, 0.587, 0.114);\n"
                + "    float lNW = dot(texture(Texture0, vTexCoord + vec2(-1.0, -1.0) * px).rgb, luma);\n"
                + "    float lNE = dot(texture(Texture0, vTexCoord + vec2(1.0, -1.0) * px).rgb, luma);\n"
                + "    float lSW = dot(texture(Texture0, vTexCoord + vec2(-1.0, 1.0) * px).rgb, luma);\n"
                + "    float lSE = dot(texture(Texture0, vTexCoord + vec2(1.0, 1.0) * px).rgb, luma);\n"
                + "    float lM = dot(texture(Texture0, vTexCoord).rgb, luma);\n"
                + "    float lMin = min(lM, min(min(lNW, lNE), min(lSW, lSE)));\n"
                + "    float lMax = max(lM, max(max(lNW, lNE), max(lSW, lSE)));\n"
                + "    vec2 dir = vec2(-((lNW + lNE) - (lSW + lSE)), (lNW + lSW) - (lNE + lSE));\n"
                + "    float reduce = max((lNW + lNE + lSW + lSE) * 0.25 * REDUCE_MUL, REDUCE_MIN);\n"
                + "    float rcpMin = 1.0 / (min(abs(dir.x), abs(dir.y)) + reduce);\n"
                + "    dir = clamp(dir * rcpMin, vec2(-SPAN_MAX), vec2(SPAN_MAX)) * px;\n"
                + "    vec4 a = 0.5 * (texture(Texture0, vTexCoord + dir * (1.0 / 3.0 - 0.5))\n"
                + "                  + texture(Texture0, vTexCoord + dir * (2.0 / 3.0 - 0.5)));\n"
                + "    vec4 b = a * 0.5 + 0.25 * (texture(Texture0, vTexCoord - dir * 0.5)\n"
                + "                             + texture(Texture0, vTexCoord + dir * 0.5));\n"
                + "    float lB = dot(b.rgb, luma);\n"
                + "    fragColor = (lB < lMin || lB > lMax) ? a : b;\n"
                + "}\n";
    }

    /** "glsl-asset": like the transition program. */
    public static String getAssetVertexShader() {
        return getTransitionVertexShader();
    }

    public static String getAssetFragmentShader() {
        // The same fragment stage as the transition program, opacity uniform included.
        return getTransitionFragmentShader();
    }

    public static String getBlendVertexShader() {
        // The full-frame stage, so the layer and the backdrop are sampled at the same coordinate.
        return getDemoVertexShader();
    }

    /**
     * "glsl-blend": Texture0 (the layer) over Texture1 (the backdrop).
     * blend: 0 normal, 1 multiply, 2 screen, 3 overlay; other values draw as normal.
     */
    public static String getBlendFragmentShader() {
        // c is the blended colour. src.a then mixes from the backdrop to c, and the alpha is
        // composited source-over. For multiply, s 0.5 and d 0.8 give c 0.4; at src.a 0.5 the
        // colour is 0.6, and over an opaque backdrop the alpha is 1. Overlay chooses by the
        // backdrop: d below 0.5 takes 2sd, and anything else takes the screen-like branch.
        return "#version 300 es\n"
                + "precision mediump float;\n"
                + "uniform sampler2D Texture0;\n"
                + "uniform sampler2D Texture1;\n"
                + "uniform int blend;\n"
                + "in vec2 vTexCoord;\n"
                + "out vec4 fragColor;\n"
                + "void main() {\n"
                + "    vec4 src = texture(Texture0, vTexCoord);\n"
                + "    vec4 dst = texture(Texture1, vTexCoord);\n"
                + "    vec3 s = src.rgb;\n"
                + "    vec3 d = dst.rgb;\n"
                + "    vec3 c = s;\n"
                + "    if (blend == 1) {\n"
                + "        c = s * d;\n"
                + "    } else if (blend == 2) {\n"
                + "        c = s + d - s * d;\n"
                + "    } else if (blend == 3) {\n"
                + "        c = mix(2.0 * s * d, 1.0 - 2.0 * (1.0 - s) * (1.0 - d), step(0.5, d));\n"
                + "    }\n"
                + "    fragColor = vec4(mix(d, c, src.a), src.a + dst.a * (1.0 - src.a));\n"
                + "}\n";
    }

    /** "glsl-sprite": maps the quad onto one frame (in pixels) of a sprite sheet. */
    public static String getSpriteVertexShader() {
        // Frame values are in pixels of a sheet TextureWidth wide and TextureHeight high. Take a
        // 512x256 sheet with a 64x64 frame at (128, 0): corner (1, 1) maps to pixel (192, 64),
        // which is texture coordinate (0.375, 0.25).
        return "#version 300 es\n"
                + "in vec3 Position;\n"
                + "in vec2 TextureCoords;\n"
                + "uniform mat4 matrix;\n"
                + "uniform float TextureWidth;\n"
                + "uniform float TextureHeight;\n"
                + "uniform float FrameX;\n"
                + "uniform float FrameY;\n"
                + "uniform float FrameWidth;\n"
                + "uniform float FrameHeight;\n"
                + "out vec2 vTexCoord;\n"
                + "void main() {\n"
                + "    gl_Position = matrix * vec4(Position, 1.0);\n"
                + "    vec2 framePx = vec2(FrameX, FrameY) + TextureCoords * vec2(FrameWidth, FrameHeight);\n"
                + "    vTexCoord = framePx / vec2(TextureWidth, TextureHeight);\n"
                + "}\n";
    }

    public static String getSpriteFragmentShader() {
        // Sprites therefore also take the opacity uniform.
        return getTransitionFragmentShader();
    }
}
