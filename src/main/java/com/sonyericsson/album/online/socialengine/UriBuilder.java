package com.sonyericsson.album.online.socialengine;

import android.net.Uri;

/**
 * Creates query Uris for SocialEngine content.
 */
public interface UriBuilder {

    /**
     * Gets an uri for account details.
     *
     * @return Raw account details uri.
     */
    Uri getAccountDetails();

    /**
     * Gets an uri for all albums.
     *
     * @param etagIn etag value
     * @return uri for all albums.
     */
    Uri getAllAlbums(String etagIn);

    /**
     * Gets an uri for one album.
     *
     * @param albumId The album id.
     * @return The uri for one album.
     */
    Uri getOneAlbum(String albumId);

    /**
     * Gets an uri for photos on local storage. When null is passed in, a default query uri will be
     * returned.
     *
     * @param etagIn etag value
     * @return The uri for photos on local storage.
     */
    Uri getLibraryPhotos(String etagIn);

    /**
     * Gets an uri for videos on local storage. When null is passed in, a default query uri will be
     * returned.
     *
     * @param etagIn etag value
     * @return The uri for videos on local storage.
     */
    Uri getLibraryVideos(String etagIn);

    /**
     * Gets an uri for library photo.
     *
     * @param photoId The photoId
     * @return The uri for library photo.
     */
    Uri getLibraryPhoto(String photoId);

    /**
     * Gets an uri for album photos.
     *
     * @param albumId The albumId
     * @return The uri to all photos for a specific album.
     */
    Uri getAllPhotosForAlbum(String albumId);

    /**
     * Gets an uri for all recipients for a specific album.
     *
     * @param albumId The albumId
     * @return The uri to all recipients for a specific album.
     */
    Uri getAllRecipientsForAlbum(String albumId);

    /**
     * Gets an uri for one album photo.
     *
     * @param albumId The albumId
     * @param photoId The photoId
     * @return The uri to the album photo.
     */
    Uri getAlbumPhoto(String albumId, String photoId);

    /**
     * Gets an uri for album videos.
     *
     * @param albumId The albumId
     * @return The uri to all videos for a specific album.
     */
    Uri getAllVideosForAlbum(String albumId);

    /**
     * All contacts albums.
     *
     * @param etagIn etag value
     * @return uri for all albums shared to me from the contacts.
     */
    Uri getAllContactsSharedAlbums(String etagIn);

    /**
     * Uri for all contacts shared photos for a specific album.
     *
     * @param albumId The albumId
     * @return The uri to all photos in an album.
     */
    Uri getAllContactsSharedPhotos(String albumId);

    /**
     * Uri for all contacts shared videos for a specific album.
     *
     * @param albumId The albumId
     * @return The uri to all videos in an album.
     */
    Uri getAllContactsSharedVideos(String albumId);

    /**
     * Uri for a contacts Shared photo.
     *
     * @param albumId The albumId
     * @param photoId The photoId
     * @return The uri to a shared photo in an album.
     */
    Uri getContactsSharedPhoto(String albumId, String photoId);

    /**
     * Uri for one photo for a specific album.
     *
     * @param albumId The albumId
     * @param photoId The photoId
     * @return The uri to a photo in an album.
     */
    Uri getOnePhotoForAlbum(String albumId, String photoId);

    /**
     * Uri for one video for a specific album.
     *
     * @param albumId The albumId
     * @param videoId The videoId
     * @return The uri to a video in an album.
     */
    Uri getOneVideoForAlbum(String albumId, String videoId);
}
