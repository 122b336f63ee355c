package com.sonyericsson.mediaproxy.player;

/**
 * A class containing information about a media stream.
 */
public class StreamInfo {
    private final String mLanguage;

    /**
     * Constructor.
     * @param language three letter language ISO639-2 code
     * See <a href="http://www.loc.gov/standards/iso639-2/php/English_list.php">
     * http://www.loc.gov/standards/iso639-2/php/English_list.php</a> for further information.
     */
    public StreamInfo(String language) {
        // Rejected here because the converter would otherwise store and return null.
        if (language == null) {
            throw new IllegalArgumentException("language cannot be null!"); //$NON-NLS-1$
        }
        // Stores the 2/T form, so getLanguage may differ from the argument: "fre" becomes "fra",
        // while codes not in the table pass through.
        mLanguage = ISO639Converter.get2TFrom2B(language);
    }

    /**
     * @return The 3 letter ISO639-2 language code
     */
    public String getLanguage() {
        return mLanguage;
    }
}
