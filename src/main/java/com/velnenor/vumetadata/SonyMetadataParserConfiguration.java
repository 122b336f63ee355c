package com.velnenor.vumetadata;

/**
 * Decides which boxes the metadata parser handles.
 */
public interface SonyMetadataParserConfiguration {
    /**
     * The section, sample or track shall be parsed.
     */
    int PARSE = 0;

    /**
     * The element is skipped.
     */
    int SKIP = 1;

    /**
     * Parsing is aborted.
     */
    int ABORT = 2;

    /**
     * Override and return PARSE, SKIP or ABORT to parse or skip a box or data type.
     *
     * @param boxType The name of the type represented by a 32 bit integer.
     * @return Return PARSE or SKIP to parse or skip a box or data type. What you return is up to
     *         your SonyMetadataParserConfiguration implementation.
     */
    int checkBox(long boxType);

    /**
     * Override and return PARSE or SKIP to parse the UUID box or not.
     *
     * @param uuidMost the upper 64 bits of the 128 bit UUID
     * @param uuidLeast the lower 64 bits of the 128 bit UUID
     * @return Return PARSE or SKIP to parse or skip the UUID box. What you return is up to your
     *         SonyMetadataParserConfiguration implementation.
     */
    int checkUuidBox(long uuidMost, long uuidLeast);
}
