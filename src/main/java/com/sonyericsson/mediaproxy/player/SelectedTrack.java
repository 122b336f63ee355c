package com.sonyericsson.mediaproxy.player;

/**
 * An object that is used to define what track to use within a media stream, where multiple tracks
 * could be playable at the same time.
 */
public class SelectedTrack {

    /**
     * A utility object that can be used for unselecting all tracks.
     */
    public static final SelectedTrack[] UNSELECTED = new SelectedTrack[0];

    /**
     * Only one of mIndex and mLanguage is meaningful, as given by mType. Index tracks hold a null
     * language, and language tracks hold index -1.
     */
    private final Type mType;
    private final int mIndex;
    private final String mLanguage;

    /**
     * Construct a SelectedTrack by the track index.
     *
     * @param index the stream track which will be picked
     */
    public SelectedTrack(int index) {
        mType = Type.INDEX;
        mIndex = index;
        mLanguage = null;
    }

    /**
     * Construct a SelectedTrack by language.
     *
     * @param language the language of the stream track that will be picked
     */
    public SelectedTrack(String language) {
        mType = Type.LANGUAGE;
        // -1 marks "no index" for a language-based selection.
        mIndex = -1;
        mLanguage = language;
    }

    /**
     * Define how the track should be picked
     * @return the {@link Type}
     */
    public Type getType() {
        return mType;
    }

    /**
     * @return the index of the stream track that will be picked
     */
    public int getIndex() {
        return mIndex;
    }

    /**
     * @return the language that was specified when creating the SelectedTrack
     */
    public String getLanguage() {
        return mLanguage;
    }

    /**
     * Prints the SelectedTrack as a readable String: the track index,
     * or the quoted language.
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        switch (mType) {
        case LANGUAGE:
            // A null language prints unquoted, so it can be told apart from the quoted string
            // "null".
            if (mLanguage == null) {
                s.append("null"); //$NON-NLS-1$
            } else {
                s.append('"');
                s.append(mLanguage);
                s.append('"');
            }
            break;
        case INDEX:
            s.append(mIndex);
            break;
        // Unreachable for the current Type values. A new value would print as an empty string.
        default:
            break;
        }
        return s.toString();
    }

    /**
     * An enum which contains how the track should be picked
     */
    public enum Type {
        /**
         * Pick the track by index
         */
        INDEX,
        /**
         * Pick the track by language
         */
        LANGUAGE
    }
}
