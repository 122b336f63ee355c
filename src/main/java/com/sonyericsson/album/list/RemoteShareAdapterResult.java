package com.sonyericsson.album.list;

import com.sonyericsson.album.adapter.AdapterResult;
import com.sonyericsson.album.adapter.AdapterResultHolder;

/**
 * Subclass of AdapterResult that handles generic AdapterResultHolder objects.
 * @param <T> A holder type that extends AdapterResultHolder.
 */
public class RemoteShareAdapterResult<T> extends AdapterResult {

    /**
     * Creates a AdapterResult with a AdapterResultHolder inside.
     *
     * @param status
     * @param adapterResultHolder
     */
    public RemoteShareAdapterResult(Status status,
            AdapterResultHolder<T> adapterResultHolder) {
        // No holder goes to the base constructor. The generic holder and the REMOTE_SHARE type are
        // set on the inherited fields afterwards, so consumers can tell this result apart.
        super(status, null);
        mAdapterResultHolder = adapterResultHolder;
        mType = Type.REMOTE_SHARE;
    }
}
