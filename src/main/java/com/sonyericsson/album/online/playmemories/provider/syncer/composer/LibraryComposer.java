package com.sonyericsson.album.online.playmemories.provider.syncer.composer;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.common.PageController;
import com.sonyericsson.album.online.common.Pager;
import com.sonyericsson.album.online.playmemories.common.PlayMemoriesServer;
import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.provider.syncer.UpdatedItems;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.QueryUtils;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestException;
import com.sonyericsson.album.online.playmemories.servercommunication.Response;
import com.sonyericsson.album.online.playmemories.servercommunication.ResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.ReadableUpdatedItem;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.Preconditions;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Composes the LibraryItems. This means downloading the items in the MyLibrary container of the server.
 */
public class LibraryComposer extends BaseComposer {

    private final PageController mPageController;

    private final ItemCallback mItemListener;

    private DateCallback mDateListener;

    private ReadableUpdatedItem mReader;

    /**
     * Create a new Library composer.
     *
     * @param context the Application context.
     * @param creator the response creator to use.
     * @param pager the Pager that will control the paging of this composer.
     * @param itemCallback the ItemCallback to receive information about the results. Cannot be null.
     * @param dateCallback the callback that provides support for date manipulation. Cannot be null.
     * @param reader the reader that handles the parsing of the incoming response format. Cannot be null.
     * @throws IllegalArgumentException if the reader or a callback is null.
     */
    public LibraryComposer(Context context, ResponseCreator creator, Pager pager, ItemCallback itemCallback,
            DateCallback dateCallback, ReadableUpdatedItem reader)
            throws IllegalArgumentException {
        super(context, creator);
        mReader = Preconditions.checkNotNull(reader);
        mItemListener = Preconditions.checkNotNull(itemCallback);
        mDateListener = Preconditions.checkNotNull(dateCallback);
        mPageController = new PageController(pager);
    }

    @Override
    public Result compose() {
        // Check user here
        ContentResolver resolver = mContext.getContentResolver();
        // An account user is a precondition. The shown code treats -1 as "none" and throws
        // IllegalStateException.
        long userId = QueryUtils.getAccountUserId(resolver);
        if (userId == -1L) {
            throw new IllegalStateException("No account user found!");
        }
        Result result = Result.newOk();
        // An empty date means a full download with no updated_since parameter.
        String lastUpdatedDate = mDateListener.onGetLastUpdatedDate();
        // Holds the date from the most recent 200 page. It is stored only after the loop, so an
        // aborted run keeps the old date.
        String newUpdateDate = "";
        while (!mIsCancelled && !mPageController.isStopped()) {
            String url = getUrl(lastUpdatedDate);
            try {
                Response response = mCreator.getResponse(url);
                switch (response.getStatusCode()) {
                case HttpURLConnection.HTTP_OK: {
                    UpdatedItems items = mReader.read(response.getReader(), url);
                    List<Item> list = items.getItems();
                    newUpdateDate = items.getLastUpdatedDate();
                    Result opResult = notifyListener(list);
                    result = result.append(opResult);

                    // A failed callback stops paging. The page size lets the controller decide
                    // whether another page follows.
                    if (result.isOk()) {
                        mPageController.moveToNextOrStop(list.size());
                    } else {
                        mPageController.stop();
                    }
                    break;
                }
                // Treated as the server having no items. An empty notify still calls
                // onUpdatedItems, its result is ignored, and the cleared date is never stored.
                case HttpURLConnection.HTTP_NOT_FOUND: {
                    List<Item> list = Collections.emptyList();
                    newUpdateDate = "";
                    mPageController.stop();
                    notifyListener(list);
                    break;
                }
                case HttpURLConnection.HTTP_FORBIDDEN: {
                    // The first 403 with a date clears all local items and the stored date, then
                    // re-pages from the start without updated_since. A 403 without a date stops,
                    // so the loop cannot repeat forever.
                    if (!TextUtils.isEmpty(lastUpdatedDate)) {
                        Logger.d(LogCat.PLAY_MEMORIES_SYNC,
                                "Got forbidden SC composing library items. Clearing the library items from provider"
                                        + ", resetting updated_since param {URL:" + url + "} to empty and re-paging.");
                        mPageController.reset();
                        mItemListener.onClearItems();
                        lastUpdatedDate = "";
                        // The empty date is persisted at once, so a later failure does not reuse
                        // the rejected date.
                        mDateListener.onLastUpdatedDateChanged(lastUpdatedDate);
                    } else {
                        Logger.w("Got multiple failed requests downloading my items, aborting.");
                        mPageController.stop();
                    }
                    break;
                }
                default: {
                    // Other status codes stop paging and leave result unchanged.
                    mPageController.stop();
                    break;
                }
                }
            } catch (IOException e) {
                Logger.w("Got exception downloading my items", e);
                // Exceptions return at once: no date is stored and onComposeFinished is not
                // called.
                return Result.newFailed();
            } catch (RequestException e) {
                Logger.w("Got exception downloading my items", e);
                return Result.newFailed();
            }
        }
        // Stores the date only when it is non-empty and differs. With several pages, the date from
        // the last page wins.
        if (!newUpdateDate.isEmpty() && !newUpdateDate.equals(lastUpdatedDate)) {
            mDateListener.onLastUpdatedDateChanged(newUpdateDate);
        }
        // Reached on every exit without an exception, including cancellation.
        mItemListener.onComposeFinished();
        if (mIsCancelled) {
            result = result.append(Result.newCancelled());
        }
        return result;
    }

    /**
     * Set a new ReadableUpdatedItem to the composer.
     *
     * @param reader the ReadableUpdatedItem.
     */
    public void setReader(ReadableUpdatedItem reader) {
        mReader = reader;
    }

    /**
     * Set the DateCallback to be used by the composer.
     *
     * @param listener the listener.
     */
    public void setDateListener(DateCallback listener) {
        mDateListener = listener;
    }

    /**
     * For example, index 0 and limit 50 give ".../items/updated_items?index=0&limit=50", plus
     * "&updated_since=..." when a date is set.
     */
    private String getUrl(String updatedSince) {
        Pager pager = mPageController.getPager();
        Uri.Builder builder = Uri.parse(PlayMemoriesServer.getApiUrl(mContext))
                .buildUpon()
                .appendPath("items")
                .appendPath("updated_items")
                .appendQueryParameter("index", String.valueOf(pager.getIndex()))
                .appendQueryParameter("limit", String.valueOf(pager.getLimit()));
        if (!updatedSince.isEmpty()) {
            builder.appendQueryParameter("updated_since", String.valueOf(updatedSince));
        }
        return builder.build().toString();
    }

    /**
     * onUpdatedItems is always called, even with an empty list. Deletes run only when the update
     * succeeded and there is something to delete.
     */
    private Result notifyListener(List<Item> items) {
        Result opResult = Result.newOk();
        List<Item> toDelete = new ArrayList<Item>();
        List<Item> toUpdate = new ArrayList<Item>();
        if (!items.isEmpty()) {
            for (Item item : items) {
                if (item.isDeleted()) {
                    toDelete.add(item);
                } else {
                    toUpdate.add(item);
                }
            }
        }
        opResult = mItemListener.onUpdatedItems(toUpdate);
        if (opResult.isOk() && !toDelete.isEmpty()) {
            opResult = mItemListener.onDeleteItems(toDelete);
        }
        return opResult;
    }

    /**
     * This callback is used to perform actions on persisted items.
     */
    public interface ItemCallback {

        /**
         * Callback for when items are added or updated. If the item exist it will be updated.
         *
         * @param items the recently added/updated items.
         * @return the result of the operation.
         */
        Result onUpdatedItems(List<Item> items);

        /**
         * Callback for when items should be deleted. If the item exists it will be deleted, otherwise it will be
         * ignored.
         *
         * @param items the recently deleted items.
         * @return the result of the operation.
         */
        Result onDeleteItems(List<Item> items);

        /**
         * Callback for when all items should be cleared. This is usually due to updated_since parameter is updated
         * outside the limit of what the server provides.
         *
         * @return the result of the operation.
         */
        Result onClearItems();

        /**
         * This method signals that the Composer is finished.
         *
         * @return the result of the operation.
         */
        Result onComposeFinished();
    }

    /**
     * This callback handles setting and getting of the last updated date.
     */
    public interface DateCallback {

        /**
         * Returns the last updated date. Result may vary if called after
         * {@link #onLastUpdatedDateChanged(String)}.
         *
         * @return the last updated date.
         */
        String onGetLastUpdatedDate();

        /**
         * Callback for when the last updated date has changed.
         *
         * @param date the new last updated date.
         * @return the result of the change.
         */
        boolean onLastUpdatedDateChanged(String date);
    }
}
