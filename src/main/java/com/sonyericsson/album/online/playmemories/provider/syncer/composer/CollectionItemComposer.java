package com.sonyericsson.album.online.playmemories.provider.syncer.composer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.common.PageController;
import com.sonyericsson.album.online.common.Pager;
import com.sonyericsson.album.online.playmemories.common.PlayMemoriesServer;
import com.sonyericsson.album.online.playmemories.provider.Collections;
import com.sonyericsson.album.online.playmemories.provider.syncer.Collection;
import com.sonyericsson.album.online.playmemories.provider.syncer.CollectionItem;
import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestException;
import com.sonyericsson.album.online.playmemories.servercommunication.Response;
import com.sonyericsson.album.online.playmemories.servercommunication.ResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.Deserializable;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.JsonDeserializer;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.ReadableItem;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.ErrorResponse;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.QueryWrapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * A composer to fetch {@link CollectionItem}s.
 */
public class CollectionItemComposer extends BaseComposer {

    private static final String SELECTION_COLLECTION_TYPE = "collection_type=?";
    /**
     * Code inside a 404 body that means the items of one collection are removed.
     */
    private static final String ERROR_COLLECTION_ITEM_NOT_FOUND = "404101";

    private ReadableItem mReader;
    private final Callback mListener;
    private final PageController mPageController;
    private final int mCollectionType;
    private final Deserializable mDeserializer;


    /**
     * Creates a CollectionItemComposer which will download {@link Item}s for every collection of the given type.
     *
     * @param context The Context.
     * @param creator The Response creator.
     * @param callback The callback.
     * @param reader The {@link ReadableItem}.
     * @param pager The pager.
     * @param collectionType the type of the collections to download items for.
     */
    public CollectionItemComposer(Context context, ResponseCreator creator, Callback callback, ReadableItem reader, Pager pager, int collectionType) {
        super(context, creator);
        // Unlike the other composers, the callback and reader are not null-checked here.
        mListener = callback;
        mReader = reader;
        mPageController = new PageController(pager);
        mCollectionType = collectionType;
        mDeserializer = new JsonDeserializer();
    }

    /**
     * For each stored collection of the given type, pages through its items. Each page goes to the
     * callback as a one-element list. onFinish is called once, after all collections.
     */
    @Override
    public Result compose() {
        int count = 0;
        Result result = Result.newOk();
        ContentResolver resolver = mContext.getContentResolver();

        // Query the db for all collections to feed.
        Cursor c = QueryWrapper.query(resolver, Collections.CONTENT_URI, null, SELECTION_COLLECTION_TYPE, new String[] {
            String.valueOf(mCollectionType)
        });
        // A null cursor sends no requests but still reaches onFinish when not cancelled.
        if (c != null) {
            // On each row create a CollectionItem.
            // For each CollectionItem pass it to onCollectionItemsCreated()
            // When all CollectionItems are done call onFinish()
            int albumIdIx = c.getColumnIndexOrThrow("collection_online_id");
            int idIx = c.getColumnIndexOrThrow("_id");
            try {
                while (c.moveToNext()) {
                    // Reset page count for each collection.
                    mPageController.reset();

                    long id = c.getLong(idIx);
                    String collectionOnlineId = c.getString(albumIdIx);
                    Collection collection = new Collection().setDbId(id).setOnlineId(collectionOnlineId);
                    // The same CollectionItem is reused for every page of this collection. It is
                    // passed to the callback again after each addItems call.
                    CollectionItem items = new CollectionItem(collection);

                    // After a cancel the cursor still advances through the remaining rows, but no
                    // more requests are made. onCancel is called at the end.
                    while (!mIsCancelled && !mPageController.isStopped()) {
                        String url = getUrl(collectionOnlineId);
                        try {
                            Response response = mCreator.getResponse(url);
                            List<CollectionItem> cItems;
                            Result collectionResult;
                            switch (response.getStatusCode()) {
                            case HttpURLConnection.HTTP_OK:
                                cItems = new ArrayList<CollectionItem>();
                                List<Item> itemList = mReader.read(response.getReader());
                                items.addItems(itemList);
                                cItems.add(items);
                                collectionResult = mListener.onCollectionItemsCreated(cItems);
                                result = result.append(collectionResult);
                                // Size of the last page only. moveToNextOrStop uses it to decide
                                // whether this collection has another page.
                                count = itemList.size();
                                break;
                            case HttpURLConnection.HTTP_NOT_FOUND:
                                ErrorResponse error = mDeserializer.fromJson(response.getReader(), ErrorResponse.class);
                                // The body may not parse into an error. A null error or a
                                // different code stops this collection without removing anything.
                                if (error != null && ERROR_COLLECTION_ITEM_NOT_FOUND.equals(error.getCode())) {
                                    // Passes the collection's database id, not its online id. The
                                    // result is appended, not replaced.
                                    result = result.append(mListener.onCollectionItemsRemoved(id));
                                }
                                // Stops only this collection. The next row resets the pager and
                                // continues.
                                mPageController.stop();
                                continue;
                            default:
                                // Other statuses end this collection without adding a failure to
                                // the result.
                                mPageController.stop();
                                continue;
                            }
                            if (collectionResult.isOk()) {
                                mPageController.moveToNextOrStop(count);
                            } else {
                                // A failed page stops only this collection. Later collections are
                                // still requested.
                                mPageController.stop();
                            }
                        } catch (IOException e) {
                            // An exception abandons all remaining collections. The finally block
                            // still closes the cursor.
                            mListener.onCancel();
                            Logger.w("Got exception downloading collection items", e);
                            result = result.append(Result.newFailed());
                            return result;
                        } catch (RequestException e) {
                            mListener.onCancel();
                            Logger.w("Got exception downloading collection items", e);
                            result = result.append(Result.newFailed());
                            return result;
                        }
                    }
                }
            } finally {
                c.close();
            }
        }

        if (mIsCancelled) {
            mListener.onCancel();
            result = result.append(Result.newCancelled());
        } else {
            mListener.onFinish();
        }
        return result;
    }

    /**
     * Used in tests.
     *
     * @param reader The reader.
     */
    public void setReader(ReadableItem reader) {
        mReader = reader;
    }

    /**
     * Returns the url for this request.
     *
     * @param albumId The album id.
     * @return The URL.
     */
    private String getUrl(String albumId) {

        Pager pager = mPageController.getPager();

        // <api url>/albums/<collectionId>/items?index=<index>&limit=<limit>
        Uri.Builder builder = Uri.parse(PlayMemoriesServer.getApiUrl(mContext)).buildUpon();
        // appendPath encodes the id as a single path segment.
        String queryParameter = albumId;
        builder.appendPath("albums").appendPath(queryParameter).appendPath("items");
        // Example: index 50 and limit 50 give <api url>/albums/<id>/items?index=50&limit=50.
        builder.appendQueryParameter("index", String.valueOf(pager.getIndex()));
        builder.appendQueryParameter("limit", String.valueOf(pager.getLimit()));

        return builder.build().toString();
    }


    /**
     * Callback for {@link Item}s.
     */
    public interface Callback {

        /**
         * Called when {@link Item}s have been downloaded.
         * @param list the items downloaded.
         */
        Result onCollectionItemsCreated(List<CollectionItem> list);

        /**
         * Called when items have been removed remotely but remains locally.
         * @param id the collection database id.
         */
        Result onCollectionItemsRemoved(long id);

        /**
         * Called when there are no more items.
         */
        Result onFinish();

        /**
         * Called when the process was cancelled.
         */
        void onCancel();

    }
}
