/*
 * Holds the state shared by the composers: a context, a replaceable response creator, a cancel
 * flag, and an optional name and flag set. cancel only sets the flag; the compose loops in the
 * subclasses check mIsCancelled between requests, so a cancel takes effect at the next check
 * rather than interrupting a request in progress.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.composer;

import android.content.Context;

import com.sonyericsson.album.online.playmemories.servercommunication.ResponseCreator;
import com.sonyericsson.album.provider.Composable;

import java.util.EnumSet;
import java.util.Set;

/**
 * Provides basic boiler plate for composers.
 */
public abstract class BaseComposer implements Composable {

    protected final Context mContext;
    protected ResponseCreator mCreator;
    /**
     * Volatile so that a cancel() called from another thread is seen by the thread running
     * compose().
     */
    protected volatile boolean mIsCancelled;
    private final Set<ComposerFlag> mFlags;
    private String mName;


    /**
     * Constructor.
     *
     * @param context The Context
     * @param creator The response creator.
     */
    public BaseComposer(Context context, ResponseCreator creator) {
        mContext = context;
        mCreator = creator;
        mIsCancelled = false;
        // Starts empty, so hasFlag returns false until addFlag is called.
        mFlags = EnumSet.noneOf(ComposerFlag.class);
    }

    @Override
    public boolean isCancelled() {
        return mIsCancelled;
    }

    @Override
    public void cancel() {
        mIsCancelled = true;
    }

    @Override
    public String toString() {
        // Falls back to Object's default string when setName was never called.
        return mName != null ? mName : super.toString();
    }

    /**
     * Adds a flag to this composer.
     * @param flag the flag.
     */
    public void addFlag(ComposerFlag flag) {
        mFlags.add(flag);
    }

    public boolean hasFlag(ComposerFlag flag) {
        return mFlags.contains(flag);
    }

    /**
     * @param creator the {@link ResponseCreator}.
     */
    public void setCreator(ResponseCreator creator) {
        mCreator = creator;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
