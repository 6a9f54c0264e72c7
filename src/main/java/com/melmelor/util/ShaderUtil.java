/*
 * Builds an OpenGL ES 2.0 program from the vertex_shader and fragment_shader raw resources by
 * reading their text, compiling each shader and linking both. Each failure logs, deletes what was
 * created so far and returns 0, so callers test the handle against 0. GL calls act on the current
 * context, so createProgram belongs on the thread that owns one.
 */
package com.melmelor.util;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.iv.imageview.R;
import com.melmelor.MyApp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ShaderUtil {
    private static final String TAG = "ShaderUtil";
    /**
     * Each line gets its newline back, since readLine strips it and the shader compiler relies on
     * line breaks, for example after a #version line. A read error is printed and whatever text
     * was gathered so far is returned.
     */
    private static String readRawTxt(Context context, int rawId){
        InputStream is = context.getResources().openRawResource(rawId);
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuffer sb = new StringBuffer();
        String line;
        try {
            while ((line =br.readLine()) != null){
                sb.append(line);
                sb.append("\n");
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Returns 0 when glCreateShader fails or compilation fails; in the second case the info log is
     * written to the error log before the shader is deleted.
     */
    private static int loadShader(int type,String shaderCode){
        int shader = GLES20.glCreateShader(type);
        if (shader != 0){
            GLES20.glShaderSource(shader,shaderCode);
            GLES20.glCompileShader(shader);
            final int[] compile_status = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compile_status, 0);
            if (compile_status[0] != GLES20.GL_TRUE)
            {
                String errString = "shader compile error \n";
                errString += GLES20.glGetShaderInfoLog(shader);
                Log.e(TAG, errString);
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    public static int createProgram(){
        String vertexShader = readRawTxt(MyApp.app,R.raw.vertex_shader);
        String fragmentShader = readRawTxt(MyApp.app,R.raw.fragment_shader);
        int vShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        if (vShader == 0)
            return 0;
        int fShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        if (fShader == 0){
            GLES20.glDeleteShader(vShader);
            return 0;
        }
        // After a successful link both shader objects stay attached and are not deleted here.
        int program = GLES20.glCreateProgram();
        if (program != 0){
            GLES20.glAttachShader(program, vShader);
            GLES20.glAttachShader(program, fShader);
            GLES20.glLinkProgram(program);
            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE){
                Log.d(TAG, "link program error");
                GLES20.glDeleteProgram(program);
                GLES20.glDeleteShader(vShader);
                GLES20.glDeleteShader(fShader);
                program = 0;
            }
        }
        return program;
    }
}
