package com.sonyericsson.album.soundphoto;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.mediaencoder.AudioEncoder;
import com.velnenor.cameracommon.spflib.SpfEditor;

import java.io.IOException;

/**
 * Utility class for Sound Photos
 */
public final class SoundPhotoUtils {

    private SoundPhotoUtils() {
    }

    /**
     * Transfers sound data from a source SPF file to a destination SPF file. <br />
     * If the sound codec is LPCM we will write AAC if encodeLpcm is true.
     *
     * @param srcSpfFile Source SPF file.
     * @param dstSpfFile Destination SPF file.
     * @param encodeLpcm TRUE to encode LPCM to AAC.
     * @return TRUE if transfer succeeded. FALSE otherwise.
     */
    public static boolean transferSoundData(String srcSpfFile, String dstSpfFile,
            boolean encodeLpcm) {
        // One variable holds the source editor and later the destination editor, so the finally
        // block releases whichever is open.
        SpfEditor spfEditorSrc = null;
        try {
            spfEditorSrc = new SpfEditor(srcSpfFile);
            if (!spfEditorSrc.isSpf()) {
                Logger.e("Could not transfer sound data, the source is not a sound photo.");
                return false;
            }

            // Re-encoding happens only for LPCM when requested. Every other defined codec, and
            // LPCM when not requested, is copied unchanged.
            if (spfEditorSrc.getSoundCodec() == SpfEditor.SoundCodec.WAV_LPCM && encodeLpcm) {
                boolean succeeded = false;

                // The metadata is read from the source before its editor is released, because it
                // is written with the AAC data.
                SpfEditor.SoundMetaData smd = spfEditorSrc.getSoundMetaData();
                if (smd == null) {
                    Logger.e("Could not get sound meta data.");
                    return false;
                }

                spfEditorSrc.getSoundData();
                byte[] encodedSoundData = AudioEncoder.encodeAAC(spfEditorSrc.getSoundData());

                spfEditorSrc.release();
                // Sound data is added to the destination only after the source editor has been
                // released.
                spfEditorSrc = new SpfEditor(dstSpfFile);
                succeeded = spfEditorSrc.addSoundData(SpfEditor.SoundCodec.AAC, smd, encodedSoundData);
                return succeeded;

            } else if (spfEditorSrc.getSoundCodec() != SpfEditor.SoundCodec.UNDEFINED) {

                return spfEditorSrc.succeedSoundDataTo(dstSpfFile);

            } else {
                Logger.e("Could not transfer sound data, not a recognized codec.");
                return false;
            }

        } catch (IOException ioe) {
            Logger.e("IOException during transfer sound data " + ioe);
            return false;
        } finally {
            if (spfEditorSrc != null) {
                spfEditorSrc.release();
                spfEditorSrc = null;
            }
        }
    }

    /**
     * Returns true if the sound photo originated locally(in Album), otherwise false.
     *
     * @param albumItem item
     * @return true if the sound photo originated locally(in Album)
     */
    public static boolean isLocalSoundPhoto(AlbumItem albumItem) {
        // && binds tighter than ||, so isLocal() alone is enough. Otherwise the online metadata
        // must exist locally and have a non-zero album type.
        return albumItem.isLocal() || albumItem.hasOnlineMetadata()
                && albumItem.getOnlineMetadata().existsLocally()
                && albumItem.getOnlineMetadata().getAlbumType() != 0;
    }

}
