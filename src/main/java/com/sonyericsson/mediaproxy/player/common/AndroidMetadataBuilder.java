/*
 * Builds an Android Metadata object holding only the seek and pause availability flags. The two
 * setters store each flag in a shared map keyed by the Metadata key, and build serialises that map
 * into a Parcel. It writes a header of total size and marker, then one boolean record per entry,
 * and parses the Parcel back through Metadata.parse. The size helpers must agree byte for byte
 * with what the writers emit. All public methods synchronize on the builder, so setters and build
 * never interleave.
 */
package com.sonyericsson.mediaproxy.player.common;

import android.media.Metadata;
import android.os.Parcel;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Metadata builder.
 */
public final class AndroidMetadataBuilder {

    private static final String KLAZZ_LOG = AndroidMetadataBuilder.class.getSimpleName();

    /**
     * Each key holds one value, so setting the same flag twice keeps only the last call's value;
     * entry order in the Parcel follows HashMap iteration.
     */
    private final Map<Integer, Object> mValueMap = new HashMap<Integer, Object>();

      // values from Android Metadata
    private static final int INT_32_SIZE = 4;

    private static final int META_HEADER_SIZE = 2 * INT_32_SIZE;

    private static final int META_MARKER = 0x4D455441;

    private static final int BOOLEAN_TRUE = 1;

    private static final int BOOLEAN_FALSE = 0;

    private static final int RECORD_HEADER_SIZE = 3 * INT_32_SIZE;

    /**
     * Will set seek availability to metadata.
     *
     * @param isSeekAvailable true that metadata available to seek
     * @return builder
     */
    public synchronized AndroidMetadataBuilder setSeekAvailability(final boolean isSeekAvailable) {
        // The boolean is autoboxed and never null, which keeps the null checks in the writers from
        // firing.
        mValueMap.put(Metadata.SEEK_AVAILABLE, isSeekAvailable);

          return this;
    }

    /**
     * Will set pause availability to metadata.
     *
     * @param isPauseAvailable true that metadata available to pause
     * @return builder
     */
    public synchronized AndroidMetadataBuilder setPauseAvailability(final boolean isPauseAvailable) {
        mValueMap.put(Metadata.PAUSE_AVAILABLE, isPauseAvailable);

          return this;
    }

    /**
     * Will build the metadata according to given configuration.
     *
     * @return metadata.
     */
    public synchronized Metadata build() {
        final Parcel pcl = Parcel.obtain();

        writeToParcel(pcl);

        // Rewinds to the start so parse reads the header that was just written.
        pcl.setDataPosition(0);

        Metadata meta = new Metadata();

          // On a parse failure the result is null, not a partial Metadata, so callers must check
          // it.
          if (!meta.parse(pcl)) {
            Log.e("MediaProxyPlayer", KLAZZ_LOG
                    +
                    " metadata parse error! Metadata class may be inconsistency with"
                    + "build version!");
            pcl.recycle();
            meta = null;
        } else {
            pcl.recycle();
        }
        return meta;
    }

    private void writeToParcel(final Parcel pcl) {
        // The total includes the 8-byte header itself; with both flags set it is 8 + 2 × 16 = 40.
        pcl.writeInt(getTotalSize());
        pcl.writeInt(META_MARKER);

        for (Map.Entry<Integer, Object> entry : mValueMap.entrySet()) {
            writeEntryToParcel(pcl, entry.getKey(), entry.getValue());
        }

    }

    private void writeEntryToParcel(final Parcel pcl, final int key, final Object value) {
        if (value == null) {
            throw new IllegalStateException(
                    "value cannot be null! Map would be corrupted!");
        }

          // A boolean record is 16 bytes: its size, key, type tag and value, each a 4-byte int.
          final int recordSize = getItemSize(key, value);

        // by Android :
        // size_t recSize = parcel->readInt32();
        // int32_t kind = parcel->readInt32();
        pcl.writeInt(recordSize);
        pcl.writeInt(key);
        switch (key) {
        case Metadata.SEEK_AVAILABLE:
        case Metadata.PAUSE_AVAILABLE:
            pcl.writeInt(Metadata.BOOLEAN_VAL);
            // Booleans go out as the int 1 or 0.
            pcl.writeInt(((Boolean) value) ? BOOLEAN_TRUE : BOOLEAN_FALSE);
            break;
        default:
            throw new IllegalArgumentException("KEY is not supported! : " + key);
        }
    }

    private int getTotalSize() {
        int ret = META_HEADER_SIZE;
        for (Map.Entry<Integer, Object> entry : mValueMap.entrySet()) {
            ret += getItemSize(entry.getKey(), entry.getValue());
        }
        return ret;
    }

    private int getItemSize(final int key, final Object value) {
        if (value == null) {
            throw new IllegalStateException("value cannot be null! Map would be corrupted!");
        }

        switch (key) {
        case Metadata.SEEK_AVAILABLE:
        case Metadata.PAUSE_AVAILABLE:
            // Record header of size, key and type (12 bytes) plus one 4-byte int payload.
            return RECORD_HEADER_SIZE + INT_32_SIZE;
        default:
            throw new IllegalArgumentException("KEY is not supported! : " + key);
        }
    }
}
