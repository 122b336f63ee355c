package com.sonyericsson.album.online.upload.model;

/**
 * This class will contain the Album Data which is fetched from SocialEngine
 */
public class AlbumData {

    /**
     * Fields are final and set once in the constructor. The library-only entry built by
     * SocialEngineUtils.getAlbums has a null id, description and image uri, and albums read from
     * the server always have a null image uri.
     */
    private final String mId;
    private final String mAlbumImageUri;
    private final String mName;
    private final String mDescription;

    /**
     * Constructor
     *
     * @param id The id used as reference of the album
     * @param name Name of the album
     * @param description of the album
     * @param albumImageUri for the cover image of the album
     */
    public AlbumData(String id, String name, String description, String albumImageUri) {
        mId = id;
        mAlbumImageUri = albumImageUri;
        mName = name;
        mDescription = description;
    }

    /**
     * Gets the album id
     *
     * @return String with album id
     */
    public String getId() {
        return mId;
    }

    /**
     * Gets the album image uri
     *
     * @return String with album image uri
     */
    public String getAlbumImageUri() {
        return mAlbumImageUri;
    }

    /**
     * Gets the album name
     *
     * @return String with album name
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets the album description
     *
     * @return String with album description
     */
    public String getAlbumDescription() {
        return mDescription;
    }

}
