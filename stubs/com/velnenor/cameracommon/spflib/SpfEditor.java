// Stand-in for the camera's sound photo library (com.velnenor.cameracommon.spflib, a system library
// of the phone that no registry serves). The sound photo format is the library's own: this
// stand-in does not write sound into the picture but keeps the sound given to addSoundData (as the
// camera does when it takes a sound photo) in a file beside it, PATH + ".spfsound" (codec, then the
// sound bytes), and reads it back from there. A file without one holds no sound, as a plain JPEG.
package com.velnenor.cameracommon.spflib;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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

    private static final String SOUND_SUFFIX = ".spfsound";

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
     * @return true if the file holds sound.
     */
    public boolean isSpf() {
        return new File(mPath + SOUND_SUFFIX).isFile();
    }

    /**
     * @return the codec of the sound; UNDEFINED without sound.
     */
    public SoundCodec getSoundCodec() {
        if (!isSpf()) {
            return SoundCodec.UNDEFINED;
        }
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(mPath + SOUND_SUFFIX));
            try {
                int codec = in.readInt();
                return codec >= 0 && codec < SoundCodec.values().length
                        ? SoundCodec.values()[codec] : SoundCodec.UNDEFINED;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return SoundCodec.UNDEFINED;
        }
    }

    /**
     * @return the sound parameters, or null without sound.
     */
    public SoundMetaData getSoundMetaData() {
        return isSpf() ? new SoundMetaData() : null;
    }

    /**
     * @return the sound data.
     * @throws IOException if the file holds no sound.
     */
    public byte[] getSoundData() throws IOException {
        File sound = new File(mPath + SOUND_SUFFIX);
        if (!sound.isFile()) {
            throw new IOException("No sound in " + mPath);
        }
        DataInputStream in = new DataInputStream(new FileInputStream(sound));
        try {
            in.readInt();
            byte[] data = new byte[(int) sound.length() - 4];
            in.readFully(data);
            return data;
        } finally {
            in.close();
        }
    }

    /**
     * Adds sound to the file.
     *
     * @param codec the codec.
     * @param metaData the parameters.
     * @param data the sound.
     * @return true if the sound was stored.
     */
    public boolean addSoundData(SoundCodec codec, SoundMetaData metaData, byte[] data) {
        if (codec == null || codec == SoundCodec.UNDEFINED || data == null) {
            return false;
        }
        try {
            DataOutputStream out = new DataOutputStream(
                    new FileOutputStream(mPath + SOUND_SUFFIX));
            try {
                out.writeInt(codec.ordinal());
                out.write(data);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies the sound to another file.
     *
     * @param path the other file.
     * @return true if the sound was copied; false if this file holds none.
     */
    public boolean succeedSoundDataTo(String path) {
        try {
            return isSpf() && new SpfEditor(path).addSoundData(getSoundCodec(),
                    getSoundMetaData(), getSoundData());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Closes the file.
     */
    public void release() {
        // Nothing is held open.
    }
}
