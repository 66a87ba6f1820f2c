/*
 * Rewrites GLSL source to add distance fog. The vertex rewrite appends code that computes
 * v_eyeDst, and the fragment rewrite declares u_fogColor and blends gl_FragColor toward it.
 * linkFogColor then sets that uniform on the linked program. Both rewrites need the exact text
 * "void main(){"; if it or a closing brace is missing, they log and throw RuntimeException.
 */
package com.zalmerix.android.elsalin.gl;

import android.opengl.GLES20;

import com.melviza.common.DBG;

public class Fog {
	static private float fogColor[] = {0.5f, 0.5f, 0.5f, 1.0f};

	/**
	 * Puts a newline after every ';' and after any trailing text. "a;b" becomes "a;\nb\n", and a
	 * string ending in ';' ends with ";\n".
	 */
	static private String prettify(String s) {
		StringBuffer s2 = new StringBuffer();
		int p1, p2;

		p1 = p2 = 0;
		while (p2 < s.length()) {
			p2 = s.indexOf(';', p1);
			if (p2 < 0)
				break;

			s2.append(s.substring(p1, p2));
			s2.append(";\n");

			p1 = p2 + 1;
		}

		if (p1 < s.length()) {
			s2.append(s.substring(p1));
			s2.append("\n");
		}

		s = s2.toString();
		return s;
	}

	static public String addToFragmentShader(String shader) {
		StringBuffer s = new StringBuffer();
        int p1 = shader.indexOf("void main(){");
        String err;
        
        if (p1 < 0) {
        	err = "FOG: no 'void main(){' in Fragment Shader";
        	DBG.write("GL", err);
        	throw new RuntimeException(err);
        }
        
        s.append(shader.substring(0, p1));
        shader = shader.substring(p1);

        // Drops the original main header up to its '{', because a replacement header is emitted in
        // its place.
        p1 = shader.indexOf("{");
        shader = shader.substring(p1+1);

        // Fog is zero up to distance 4 and full at distance 14; a v_eyeDst of 9 gives a fogFactor
        // of 0.5.
        s.append("uniform vec4 u_fogColor;" +
                "varying float v_eyeDst;" +
                "void main(){\n" +
                "  vec4 fogColor;" +
                "  float fogFactor;" +
                "  fogFactor = (v_eyeDst-4.0) / 10.0;" +
        		"  fogFactor = clamp(fogFactor, 0.0, 1.0);" +
        		"  fogColor = fogFactor * u_fogColor;");
        // The first '}' after main's opening brace is taken as the end of main. The blend goes in
        // just before it, after the original body has written gl_FragColor.
        p1 = shader.indexOf("}");
        
        if (p1 < 0) {
        	err = "FOG: no closing brace in Fragment Shader";
        	DBG.write("GL", err);
        	throw new RuntimeException(err);
        }
        
        s.append(shader.substring(0, p1));
        shader = shader.substring(p1);
        // With factor f, the output is (1-f) times the shader's own color plus f times u_fogColor.
        s.append("  gl_FragColor = (1.0 - fogFactor) * gl_FragColor + fogColor;");
        s.append(shader);

        shader = s.toString();
        shader = prettify(shader);
    	
    	return shader;
	}
	
	static public String addToVertexShader(String shader) {
		StringBuffer s = new StringBuffer();
        int p1 = shader.indexOf("void main(){");
        String err;
        
        if (p1 < 0) {
        	err = "FOG: no 'void main(){' in Vertex Shader";
        	DBG.write("GL", err);
        	throw new RuntimeException(err);
        }
        
        s.append(shader.substring(0, p1));
        shader = shader.substring(p1);

        p1 = shader.indexOf("{");
        shader = shader.substring(p1+1);

        s.append(
        		"varying float v_eyeDst;" +
        		"void main(){\n" +
        		"  float ftmp;");
        // Here the last '}' is used, so the distance code runs after everything the original body
        // does, including setting gl_Position.
        p1 = shader.lastIndexOf("}");
        
        if (p1 < 0) {
        	err = "FOG: no closing brace in Vertex Shader";
        	DBG.write("GL", err);
        	throw new RuntimeException(err);
        }
        
        s.append(shader.substring(0, p1));
        shader = shader.substring(p1);

        // v_eyeDst is the Euclidean distance between gl_Position.xyz and the attribute
        // vPosition.xyz, which the original shader must declare.
        s.append(
    		"  ftmp = gl_Position.x - vPosition.x;" +
    		"  v_eyeDst = ftmp * ftmp;" +
    		"  ftmp = gl_Position.y - vPosition.y;" +
    		"  v_eyeDst += ftmp * ftmp;" +
    		"  ftmp = gl_Position.z - vPosition.z;" +
    		"  v_eyeDst += ftmp * ftmp;" +
    		"  v_eyeDst = sqrt(v_eyeDst);");
        
        s.append(shader);

        shader = s.toString();
        shader = prettify(shader);
        
        return shader;
	}
	
	/**
	 * glUniform writes to the program currently in use, so mProgram should be bound with
	 * glUseProgram before this call.
	 */
	static public void linkFogColor(int mProgram, float[] fogColor) {
        int u_fogColor = GLES20.glGetUniformLocation(mProgram, "u_fogColor");
        GLES20.glUniform4fv(u_fogColor, 1, fogColor, 0);
	}
	
	/**
	 * Uses the default opaque mid-gray.
	 */
	static public void linkFogColor(int mProgram) {
		linkFogColor(mProgram, fogColor);
	}
}
