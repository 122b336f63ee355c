/*
 * Builds the composer for each sync sub-step, wiring it to a GET response creator, a content
 * resolver and, in most cases, a reader, a callback and a pager. Each call creates new readers,
 * callbacks, pagers and a new creator, so composers share no state through this factory. The
 * composer is named after the enum constant, and the account-user composer alone gets
 * BREAK_ON_FAILURE, so that GroupComposer stops running the composers that follow it when that one
 * fails.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.composer;

import android.content.ContentResolver;
import android.content.Context;

import com.sonyericsson.album.online.common.CollectionType;
import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.http.HttpStack;
import com.sonyericsson.album.online.playmemories.servercommunication.HttpResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.DeleteCollectionItemsOperation;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.DeleteCollectionOperation;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.DeleteItemsOperation;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.AccountUserReader;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.CollectionReader;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.ItemReader;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.ReadableAccountUser;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.ReadableCollection;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.ReadableItem;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.ReadableUpdatedItem;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.ReadableUser;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.ReadableUsers;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.RecipientsReader;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.UpdatedItemReader;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.UsersReader;

public final class ComposerFactory {

    private ComposerFactory() {
    }

    /**
     * Every case assigns the composer or throws, so the composer is not null when its name is set.
     * An enum constant without a case reaches the default branch and throws IllegalStateException.
     */
    public static BaseComposer newComposer(Context context, HttpStack httpStack, SubComposer subComposer) {
        ContentResolver resolver = context.getContentResolver();
        // The creator is built for GET before the switch; only the users, recipients and
        // account-user cases turn on etags afterwards. The pending-delete cases never use this
        // creator or the resolver, because they talk to the server through their own operation
        // objects.
        HttpResponseCreator creator = new HttpResponseCreator(context, httpStack, HttpMethod.GET);
        BaseComposer composer = null;
        // The int argument selects friends (0) or the account's own content (1).
        switch (subComposer) {
            case FRIEND_COLLECTIONS: {
                // The friends and my-collections cases differ only in the CollectionType that is
                // passed to the reader, the callback and the composer.
                ReadableCollection reader = new CollectionReader(CollectionType.FRIENDS_COLLECTION);
                CollectionComposer.Callback callback = new CollectionComposerCallback(resolver,
                        CollectionType.FRIENDS_COLLECTION);
                composer = new CollectionComposer(
                        context,
                        creator,
                        callback,
                        new PlayMemoriesPager(),
                        CollectionType.FRIENDS_COLLECTION,
                        reader);
                break;
            }
            case FRIEND_COLLECTION_ITEMS: {
                ReadableItem reader = new ItemReader(context);
                CollectionItemComposer.Callback callback = new CollectionItemComposerCallback(resolver);
                // CollectionItemComposer takes the reader before the pager, while
                // CollectionComposer takes the pager before the reader, so the argument order must
                // follow each constructor.
                composer = new CollectionItemComposer(
                        context,
                        creator,
                        callback,
                        reader,
                        new PlayMemoriesPager(),
                        CollectionType.FRIENDS_COLLECTION);
                break;
            }
            case FRIENDS: {
                ReadableUser reader = new UsersReader();
                UserComposer.Callback callback = new UserComposerCallback(resolver);
                creator.setUseEtags(true);
                composer = new UserComposer(
                        context,
                        creator,
                        callback,
                        reader);
                break;
            }
            case MY_COLLECTIONS: {
                ReadableCollection reader = new CollectionReader(CollectionType.MY_COLLECTION);
                CollectionComposer.Callback callback = new CollectionComposerCallback(resolver,
                        CollectionType.MY_COLLECTION);
                composer = new CollectionComposer(
                        context,
                        creator,
                        callback,
                        new PlayMemoriesPager(),
                        CollectionType.MY_COLLECTION,
                        reader);
                break;
            }
            case MY_COLLECTION_ITEMS: {
                ReadableItem reader = new ItemReader(context);
                CollectionItemComposer.Callback callback = new CollectionItemComposerCallback(resolver);
                composer = new CollectionItemComposer(
                        context,
                        creator,
                        callback,
                        reader,
                        new PlayMemoriesPager(),
                        CollectionType.MY_COLLECTION);
                break;
            }
            case MY_LIBRARY_ITEMS: {
                ReadableUpdatedItem reader = new UpdatedItemReader(context);
                // The item callback is given the whole context, whereas the date callback only
                // needs the resolver, because it just reads and updates the account user's last
                // updated date.
                LibraryComposer.ItemCallback itemCallback = new LibraryComposerItemCallback(context);
                LibraryComposer.DateCallback dateCallback = new LibraryComposerDateCallback(resolver);
                composer = new LibraryComposer(
                        context,
                        creator,
                        new PlayMemoriesPager(),
                        itemCallback,
                        dateCallback,
                        reader);
                break;
            }
            // These three cases have no reader, callback or pager. Each one pairs a delete
            // operation with its pending-transaction composer.
            case PENDING_DELETE_TRANSACTIONS_ITEMS: {
                DeleteItemsOperation operation = new DeleteItemsOperation(context);
                composer = new PendingDeleteTransactionItemsComposer(context, operation);
                break;
            }
            case PENDING_DELETE_TRANSACTIONS_COLLECTIONS: {
                DeleteCollectionOperation operation = new DeleteCollectionOperation(context);
                composer = new PendingTransactionCollectionsComposer(context, operation);
                break;
            }
            case PENDING_DELETE_TRANSACTIONS_COLLECTION_ITEMS: {
                DeleteCollectionItemsOperation operation = new DeleteCollectionItemsOperation(context);
                composer = new PendingTransactionCollectionItemsComposer(context, operation);
                break;
            }
            case RECIPIENTS: {
                ReadableUsers reader = new RecipientsReader();
                RecipientsComposer.Callback callback = new RecipientsComposerCallback(resolver);
                creator.setUseEtags(true);
                composer = new RecipientsComposer(
                        context,
                        creator,
                        new PlayMemoriesPager(),
                        callback,
                        reader);
                break;
            }
            case ACCOUNT_USER: {
                ReadableAccountUser reader = new AccountUserReader();
                AccountUserComposer.Callback ACItemComposerCallback = new AccountUserComposerCallback(resolver);
                creator.setUseEtags(true);
                composer = new AccountUserComposer(
                        context,
                        creator,
                        ACItemComposerCallback,
                        reader);
                // GroupComposer checks this flag after appending the result. So if this composer
                // fails, the composers added after it in the group are skipped.
                composer.addFlag(ComposerFlag.BREAK_ON_FAILURE);
                break;
            }
            default: {
                throw new IllegalStateException("SubComposer must have a match.");
            }
        }
        // The name is the enum constant's string, for example MY_LIBRARY_ITEMS.
        composer.setName(subComposer.toString());
        return composer;
    }
}
