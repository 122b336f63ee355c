/*
 * Recycles RequestObject instances: obtainRequest reuses a freed object when one is available,
 * otherwise allocates, and sets every field; freeRequest nulls every field and pushes the object
 * back.
 */
package com.prirevik.tile.imageinfo;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.util.Stack;

class RequestObjectPool {
    /**
     * Static, so every pool instance shares one free list, and clear on any instance empties it
     * for all.
     */
    private static final Stack<RequestObject> mFreeRequests = new Stack<RequestObject>();

    RequestObject obtainRequest(InfoProvider.RequestType requestType, long id, String imagePath, 
            InputStream stream, Bitmap bitmap, InfoProvider provider, IImageInfoRequester requester) {
        final RequestObject request;
        if (mFreeRequests.isEmpty()) {
            request = new RequestObject();
        } else {
            request = mFreeRequests.pop();
        }
        request.mId = id;
        request.mPath = imagePath;
        request.mStream = stream;
        request.mBitmap = bitmap;
        request.mProvider = provider;
        request.mRequester = requester;
        request.mType = requestType;        
        return request;
    }
    
    /**
     * The three short overloads set only one image source (stream, path or bitmap) and pass null
     * for the other two.
     */
    RequestObject obtainRequest(InfoProvider.RequestType requestType, long id, InputStream stream, 
            InfoProvider infoProvider, IImageInfoRequester requester) {
        return obtainRequest(requestType, id, null, stream, null, infoProvider, requester);
    }
    
    RequestObject obtainRequest(InfoProvider.RequestType requestType, long id, String imagePath, 
            InfoProvider infoProvider, IImageInfoRequester requester) {
        return obtainRequest(requestType, id, imagePath, null, null, infoProvider, requester);
    }
    
    RequestObject obtainRequest(InfoProvider.RequestType requestType, long id, Bitmap bitmap,
            InfoProvider infoProvider, IImageInfoRequester requester) {
        return obtainRequest(requestType, id, null, null, bitmap, infoProvider, requester);
    }

    public void clear() {
        mFreeRequests.clear();
    }
    
    static void freeRequest(RequestObject request) {
        // Clearing the fields keeps a pooled object from holding streams, bitmaps or listeners
        // alive until it is reused.
        request.mId = 0;
        request.mPath = null;
        request.mStream = null;
        request.mBitmap = null;
        request.mProvider = null;
        request.mRequester = null;
        request.mType = null;
        mFreeRequests.push(request);
    }
}
