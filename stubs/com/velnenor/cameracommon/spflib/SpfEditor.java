// Stand-in for the camera's sound photo library (com.velnenor.cameracommon.spflib, a system library
// of the phone that no registry serves). The sound photo format is the library's own; this
// stand-in recognises no sound in any file, answering as the library does for a plain JPEG, so
// sound photos play as still pictures.
package com.velnenor.cameracommon.spflib;

import java.io.File;
import java.io.IOException;

/**
 * Reads and writes the sound of a sound photo file.
 */
public class SpfEditor {

    /**
     * Codec of the stored sound.
     */
    public enum SoundCodec {
        /** No sound, or an unknown codec. */
        UNDEFINED,
        /** Uncompressed PCM in a WAV container. */
        WAV_LPCM,
        /** AAC. */
        AAC
    }

    /**
     * Recording parameters of the stored sound.
     */
    public static class SoundMetaData {
    }

    private final String mPath;

    /**
     * Opens a file.
     *
     * @param path the file path.
     * @throws IOException if the file cannot be read.
     */
    public SpfEditor(String path) throws IOException {
        if (path == null || !new File(path).canRead()) {
            throw new IOException("Cannot read " + path);
        }
        mPath = path;
    }

    /**
     * @return true if the file holds sound; never here.
     */
    public boolean isSpf() {
        return false;
    }

    /**
     * @return the codec of the sound; UNDEFINED here.
     */
    public SoundCodec getSoundCodec() {
        return SoundCodec.UNDEFINED;
    }

    /**
     * @return the sound parameters, or null without sound.
     */
    public SoundMetaData getSoundMetaData() {
        return null;
    }

    /**
     * @return the sound data.
     * @throws IOException as the file holds no sound.
     */
    public byte[] getSoundData() throws IOException {
        throw new IOException("No sound in " + mPath);
    }

    /**
     * Adds sound to the file.
     *
     * @param codec the codec.
     * @param metaData the parameters.
     * @param data the sound.
     * @return false: writing sound photos is not available.
     */
    public boolean addSoundData(SoundCodec codec, SoundMetaData metaData, byte[] data) {
        return false;
    }

    /**
     * Copies the sound to another file.
     *
     * @param path the other file.
     * @return false: the file holds no sound.
     */
    public boolean succeedSoundDataTo(String path) {
        return false;
    }

    /**
     * Closes the file.
     */
    public void release() {
        // Nothing is held open.
    }
}
