package com.sonyericsson.album.scenic.toolkit.shader;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.render.ScenicEngine;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.shaders.ShaderProgramBinary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ShaderBinaryGenerator {

    public static final String BINARY_SHADER_FOLDER_NAME = "shader-bin";

    /**
     * Returns the program whenever the library has the shader, even if the engine gave no binary
     * and nothing was written. It returns null only when the shader is missing.
     * IllegalArgumentException is rethrown as IOException so callers handle a single exception
     * type.
     */
    private static ShaderProgram exportShader(final ScenicEngine engine, ResourceLibrary lib, final String shader,
            final File file) throws IOException {
        FileOutputStream fos = null;
        ShaderProgram program = lib.getShaderInstance(shader);
        try {
            if (program != null) {
                ShaderProgramBinary binary = engine.readShaderProgramBinary(program);
                if (binary != null) {
                    // File layout: 4 byte binary type followed by the binary data
                    ByteBuffer typeBuffer = ByteBuffer.allocate(4);
                    // Absolute putInt uses ByteBuffer's default big-endian order, which matches
                    // the getInt(0) in importShader.
                    typeBuffer.putInt(0, binary.getType());
                    fos = new FileOutputStream(file);
                    fos.write(typeBuffer.array());
                    fos.write(binary.getData());
                    fos.close();
                    // Clearing the reference after a successful close keeps the finally block from
                    // closing the stream again.
                    fos = null;
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
        return program;
    }

    /**
     * Returns false without touching the library when the file holds only the 4-byte type header
     * or less. For example, a 1028-byte file yields a 1024-byte data array.
     */
    private static boolean importShader(ResourceLibrary lib, final String shader, final File file) throws IOException {
        long dataLength = file.length();
        if (dataLength <= 4) {
            return false;
        }
        byte[] data = new byte[(int)(dataLength-4)];
        FileInputStream fis = null;
        try {
            ByteBuffer type = ByteBuffer.allocate(4);

            fis = new FileInputStream(file);

            if(fis.read(type.array()) == -1) {
                throw new IOException(file + ": unexpected EOF");
            }
            if(fis.read(data) == -1) {
                throw new IOException(file +": unexpected EOF");
            }

            lib.addShaderBinaryToLibrary(shader, data, type.getInt(0));
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
        return true;
    }

    /**
     * Load a shader program. If the binary file exists it is imported into the resource library,
     * otherwise the shader is retrieved from the resource library and optionally written to the
     * binary file.
     *
     * @param engine
     * @param lib
     * @param binaryFilePath Path of the binary shader file.
     * @param shaderName Name of the shader in the resource library.
     * @param binaryShaderName Name under which the imported binary shader is added to the library.
     * @param doWriteBinaries If true and the binary file does not exist, the shader is written to it.
     * @return Shader program or null if no shader could be retrieved.
     */
    public static ShaderProgram loadShader(final ScenicEngine engine, final ResourceLibrary lib,
            final String binaryFilePath, final String shaderName, final String binaryShaderName,
            boolean doWriteBinaries) {
        File file = new File(binaryFilePath);
        ShaderProgram program = null;
        // An existing file always takes precedence, so doWriteBinaries is ignored in that case.
        if (file.exists()) {
            try {
                importShader(lib, binaryShaderName, file);
            } catch (IOException e) {
                Logger.w("Exception occured while import binary shader: " + e);
            }
            // The lookup runs even when the import failed, so this returns whatever the library
            // already holds under binaryShaderName, possibly null.
            program = lib.getShaderInstance(binaryShaderName);
        } else if (doWriteBinaries) {
            try {
                program = exportShader(engine, lib, shaderName, file);
            } catch (IOException e) {
                Logger.w("Exception occured while export binary shader: " + e);
                program = null;
            }
        } else {
            program = lib.getShaderInstance(shaderName);
        }
        return program;
    }

}
