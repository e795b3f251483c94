package texture.render;

import android.opengl.GLES30;


import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;

import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

import org.jetbrains.annotations.NotNull;

public final class ShaderProgramCache {
    @NotNull
    private java.util.Map<java.lang.String, java.lang.Integer> programs = new LinkedHashMap<>();
    
    public ShaderProgramCache() {
        super();
    }
    
    @NotNull
    public final java.util.Map<java.lang.String, java.lang.Integer> getPrograms() {
        return programs;
    }
    
    public final void setPrograms(@NotNull
    java.util.Map<java.lang.String, java.lang.Integer> programs) {
        this.programs = programs;
    }
    
    public final int compileProgramByPath(@NotNull
    java.lang.String vsh_path, @NotNull
    java.lang.String fsh_path) throws java.io.IOException {
        return linkProgram(getShaderStringByPath(vsh_path), getShaderStringByPath(fsh_path));
    }
    
    public final int linkProgram(@NotNull java.lang.String vertex_shader, @NotNull java.lang.String fragment_shader) {
        int vertexShader = compileShader(vertex_shader, GLES30.GL_VERTEX_SHADER);
        int fragmentShader = compileShader(fragment_shader, GLES30.GL_FRAGMENT_SHADER);
        int program = GLES30.glCreateProgram();
        GLES30.glAttachShader(program, vertexShader);
        GLES30.glAttachShader(program, fragmentShader);
        GLES30.glLinkProgram(program);
        // The program keeps what it linked; the shader objects are freed with it.
        GLES30.glDeleteShader(vertexShader);
        GLES30.glDeleteShader(fragmentShader);
        int[] linkStatus = new int[1];
        GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] == 0) {
            System.out.println(GLES30.glGetProgramInfoLog(program));
            GLES30.glDeleteProgram(program);
            throw sneakyThrow(new Exception(" Linking of program failed. "));
        }
        return program;
    }
    
    public final int compileShader(@NotNull
    java.lang.String shader, int shaderType) {
        return compileShaderCode(shader, shaderType);
    }
    
    public final int compileShaderCode(@NotNull
    java.lang.String shaderCode, int shaderType) {
        int shader = GLES30.glCreateShader(shaderType);
        if (shader == 0) {
            System.out.println("Could not create new shader.");
            return 0;
        }
        GLES30.glShaderSource(shader, shaderCode);
        GLES30.glCompileShader(shader);
        int[] compileStatus = new int[1];
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compileStatus, 0);
        System.out.println("Results of compiling source:" + GLES30.glGetShaderInfoLog(shader));
        if (compileStatus[0] == 0) {
            System.out.println(GLES30.glGetShaderInfoLog(shader));
            System.out.println("Compilation of shader failed.");
            GLES30.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
    
    public final int getProgram() {
        return linkProgram(ShaderSources.getVertexShader(), ShaderSources.getFragmentShader());
    }
    
    public final int compileProgramByName(@NotNull
    java.lang.String name) {
        switch (name) {
            case "glsl-transition":
                return linkProgram(ShaderSources.getTransitionVertexShader(), ShaderSources.getTransitionFragmentShader());
            case "glsl-oes":
                return linkProgram(ShaderSources.getOesVertexShader(), ShaderSources.getOesFragmentShader());
            case "glsl-demo":
                return linkProgram(ShaderSources.getDemoVertexShader(), ShaderSources.getDemoFragmentShader());
            case "glsl-fxaa":
                return linkProgram(ShaderSources.getFxaaVertexShader(), ShaderSources.getFxaaFragmentShader());
            case "glsl":
                return linkProgram(ShaderSources.getVertexShader(), ShaderSources.getFragmentShader());
            case "glsl-asset":
                return linkProgram(ShaderSources.getAssetVertexShader(), ShaderSources.getAssetFragmentShader());
            case "glsl-blend":
                return linkProgram(ShaderSources.getBlendVertexShader(), ShaderSources.getBlendFragmentShader());
            case "glsl-filter":
                return linkProgram(ShaderSources.getOesVertexShader(), ShaderSources.getFilterFragmentShader());
            case "glsl-sprite":
                return linkProgram(ShaderSources.getSpriteVertexShader(), ShaderSources.getSpriteFragmentShader());
            default:
                break;
        }
        throw sneakyThrow(new Exception(" name: " + name + " is not support "));
    }
    
    public final int getProgramByName(@NotNull
    java.lang.String name) {
        java.lang.Integer program = programs.get(name);
        if (program == null) {
            program = compileProgramByName(name);
            programs.put(name, program);
        }
        return program;
    }
    
    public final int getProgramByPath(@NotNull
    java.lang.String vsh_path, @NotNull
    java.lang.String fsh_path) throws java.io.IOException {
        // Cache key built from both shader paths
        java.lang.String key = vsh_path + "}||" + fsh_path;
        java.lang.Integer program = programs.get(key);
        if (program == null) {
            program = compileProgramByPath(vsh_path, fsh_path);
            programs.put(key, program);
        }
        return program;
    }
    
    public final int getProgramOES() {
        return linkProgram(ShaderSources.getOesVertexShader(), ShaderSources.getOesFragmentShader());
    }
    
    @NotNull
    public final java.lang.String getShaderStringByPath(@NotNull
    java.lang.String path) throws java.io.IOException {
        return readFile(path);
    }
    
    @NotNull
    public final java.lang.String readFile(@NotNull
    java.lang.String filePath) throws java.io.IOException {
        File file = new File(filePath);
        Charset charset = Charsets.UTF_8;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset), 8192)) {
            return TextStreamsKt.readText(reader);
        }
    }
    
    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
