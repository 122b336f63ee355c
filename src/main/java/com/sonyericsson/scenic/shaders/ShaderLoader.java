package com.sonyericsson.scenic.shaders;

import com.sonyericsson.scenic.obj.loader.DataReference;
import com.sonyericsson.scenic.obj.scenicx.ScenicxShaderData;
import com.sonyericsson.scenic.util.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loader class to retrieve a ShaderProgram from a {@link DataReference}.
 */
public class ShaderLoader {

    /**
     * Extract the given shader sources and create a {@link ShaderProgram} from
     * them.
     *
     * @param vertexReference the vertex shader source
     * @param fragmentReference the fragment shader source
     * @return the newly created ShaderProgram, or null if a source could not be opened
     */
    public static ShaderProgram readShader(DataReference vertexReference,
            DataReference fragmentReference) {
        // Both streams are opened before either is checked, and both references are closed below
        // whatever the outcome.
        InputStream stream = vertexReference.openRaw();
        InputStream streamF = fragmentReference.openRaw();
        ShaderProgram shaderProgram = null;
        // Null from either openRaw means no program, so the method returns null rather than a
        // program with one source.
        if (stream != null && streamF != null) {
            String vertex = readShaderFromStream(stream);
            String fragment = readShaderFromStream(streamF);
            shaderProgram = new ShaderProgram(vertex, fragment);
        }
        // Closed through the references, whether or not the streams opened.
        vertexReference.close();
        fragmentReference.close();
        return shaderProgram;
    }

    /**
     * Extract the given shader sources and store them in a new
     * {@link ScenicxShaderData}.
     *
     * @param name shader name
     * @param vertexReference the vertex shader source
     * @param fragmentReference the fragment shader source
     * @return the newly created ScenicxShaderData
     */
    public static ScenicxShaderData readShader(String name, DataReference vertexReference,
            DataReference fragmentReference) {
        // The data object and its references are set even if a source fails to open, so this never
        // returns null; the sources then stay unset.
        ScenicxShaderData shaderData = new ScenicxShaderData(name);
        shaderData.setReference(vertexReference, fragmentReference);
        InputStream stream = vertexReference.openRaw();
        InputStream streamF = fragmentReference.openRaw();
        if (stream != null && streamF != null) {
            String vertex = readShaderFromStream(stream);
            String fragment = readShaderFromStream(streamF);
            shaderData.setSource(vertex, fragment);
        }
        vertexReference.close();
        fragmentReference.close();
        return shaderData;
    }

    /**
     * Read a shader source from an {@link InputStream}
     *
     * @param stream
     * @return the shader as a {@link String}
     */
    private static String readShaderFromStream(InputStream stream) {
        // The text is gathered in a growable buffer that starts at 1024 characters.
        StringBuffer shader = new StringBuffer(1024);

        try {
            byte[] buffer = new byte[32];
            int n = 0;

            while ((n = stream.read(buffer)) != -1) {
                shader.append(new String(buffer, 0, n));
            }

        } catch (IOException e) {
            // On a read error, the text read so far is returned, possibly empty, and the failure
            // is only logged.
            Logger.d("Error reading string from stream.", e);
        }

        return shader.toString();
    }
}
