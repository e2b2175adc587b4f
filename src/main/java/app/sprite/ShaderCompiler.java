package app.sprite;

import static android.opengl.GLES20.*;

import app.core.AppConfig;

public class ShaderCompiler {

	public static int compileShader(String shaderCode, int shaderType) {
		int shader = glCreateShader(shaderType);
		if (shader != 0) {
			// Pass in the shader source.
			glShaderSource(shader, shaderCode);
			// Compile the shader.
			glCompileShader(shader);
			// Get the compilation status.
			final int[] compileStatus = new int[1];
			// glGetShaderiv writes into the array at offset 0, so a one-element array receives the
			// status; zero means the compile failed.
			glGetShaderiv(shader, GL_COMPILE_STATUS, compileStatus, 0);
			// If the compilation failed, delete the shader.
			if (compileStatus[0] == 0) {
				AppConfig.logError("Shader compile error.");
				AppConfig.logError(glGetShaderInfoLog(shader));
				glDeleteShader(shader);
				// Callers get 0 both when creation fails and when compilation fails, and the
				// failed shader is deleted first.
				shader = 0;
			}
		}
		return shader;
	}

}
