package com.sonyericsson.album.online.playmemories.servercommunication.reader;

import android.content.ContentResolver;

import com.sonyericsson.album.online.playmemories.provider.QueryFacade;
import com.sonyericsson.album.online.playmemories.provider.syncer.AccountUser;
import com.sonyericsson.album.online.playmemories.provider.syncer.Collection;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.PostNewCollectionResponse;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Makes the deserialization of server post collection response to provider collection data.
 */
public class PostNewCollectionReader {
    private final Deserializable mDeserializer;
    private final ContentResolver mResolver;
    private final String mName;
    private final String mDescription;
    private final int mCollectionType;
    /**
     * Comes from the caller, not the response, so the stored collection keeps the modification
     * time it was created with.
     */
    private final long mDateModified;

    /**
     * Constructor for reading collection response on POST.
     *
     * @param resolver    resolver used to look up the account user.
     * @param name        of the album
     * @param description of the album
     * @param collectionType see {@link com.sonyericsson.album.online.playmemories.provider.item.album.CollectionTypes}.
     * @param dateModified Date that the collection was modified.
     */
    public PostNewCollectionReader(ContentResolver resolver, String name, String description,
            int collectionType, long dateModified) {
        mResolver = resolver;
        mName = name;
        mDescription = description;
        mCollectionType = collectionType;
        mDateModified = dateModified;
        mDeserializer = new JsonDeserializer();
    }

    /**
     *
     * Read json data from a {@link java.io.InputStream} and convert that into a {@link Collection}.
     *
     * @param reader Reader used to read the json data.
     * @return A Collection object of the parsed data.
     * @throws IOException is thrown if an IO malfunction occurs.
     */
    public Collection read(InputStreamReader reader) throws IOException {
        // Only the collection id comes from the server. Title, description, type and date come
        // from the constructor values.
        PostNewCollectionResponse response = mDeserializer.fromJson(reader, PostNewCollectionResponse.class);
        // The user id and owner online id come from the locally stored account user, so that user
        // must exist before a collection is created.
        AccountUser accountUser = QueryFacade.getAccountUser(mResolver);
        Collection collection = new Collection().setOnlineId(response.getCollectionId())
                .setType(mCollectionType).setTitle(mName).setDescription(mDescription)
                .setUserId(accountUser.getUser().getDbId())
                .setOwnerOnlineId(accountUser.getUser().getOnlineId())
                .setDateModified(mDateModified);
        return collection;
    }
}
