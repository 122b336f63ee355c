package com.velnenor.album.cinema.common.widget;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.util.Objects;

/**
 * The ItemClickHelper is the helper class for RecyclerView to handle some pointer (i.e. touch or
 * mouse) event for item in RecyclerView.
 *
 * A client can use the {@link OnItemClickListener} or {@link SimpleOnItemClickListener}
 * to handle the pointer events on each view holder. And to work with the ItemClickHelper, an view holder is
 * required to implements the {@link Clickable} interface to provide the way on how the
 * helper to bind the pointer listener to its content view.
 */
@SuppressWarnings("WeakerAccess")
public class ItemClickHelper implements RecyclerView.OnChildAttachStateChangeListener {

    /**
     * Set only by attachToRecyclerView() and cleared by detachFromRecyclerView(). The child-attach
     * callbacks read it, and they only run while this helper is registered, so it is non-null
     * whenever they run.
     */
    private RecyclerView mRecyclerView;
    private OnItemClickListener mListener;

    /**
     * The constructor rejects a null listener, but setListener() accepts one later.
     */
    public ItemClickHelper(OnItemClickListener listener) {
        mListener = Objects.requireNonNull(listener);
    }

    /**
     * Null is allowed here. Every ClickListener reads mListener when an event arrives, so a new
     * listener (or null) also applies to holders that are already bound. With null, click events
     * are ignored and touch and long-click return false.
     */
    public void setListener(OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Each attach creates a new ClickListener for that holder. The one object is passed as the
     * touch, click and long-click listener. Holders that do not implement Clickable are left
     * alone.
     */
    @Override
    public void onChildViewAttachedToWindow(@NonNull View view) {
        // view added to recycler view
        RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(view);
        if (holder instanceof Clickable) {
            ClickListener listener = new ClickListener(holder);
            ((Clickable) holder).onBindListener(listener, listener,listener);
        }
    }

    /**
     * Unbinding on detach stops detached or recycled holders from reporting events against a stale
     * holder.
     */
    @Override
    public void onChildViewDetachedFromWindow(@NonNull View view) {
        // view removed from recycler view
        RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(view);
        if (holder instanceof Clickable) {
            ((Clickable) holder).onUnbindListener();
        }
    }
    
    public void attachToRecyclerView(@NonNull RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mRecyclerView.addOnChildAttachStateChangeListener(this);
    }

    /**
     * Must follow attachToRecyclerView(). Otherwise mRecyclerView is null and this throws
     * NullPointerException.
     */
    public void detachFromRecyclerView() {
        mRecyclerView.removeOnChildAttachStateChangeListener(this);
        mRecyclerView = null;
    }

    /**
     * The {@link OnItemClickListener} is a listener for the pointer events that happen on
     * ViewHolder in RecyclerView.
     *
     * Note that the view holder should implement the {@link Clickable} to work with
     * ItemClickHelper.
     */
    public interface OnItemClickListener {

        /**
         * Invoked when the view has been clicked.
         * @param recyclerView Target recycler view
         * @param holder View holder of clicked view
         * @param view Clicked view
         * @return true to consume the click, otherwise not
         */
        boolean onItemClick(RecyclerView recyclerView, RecyclerView.ViewHolder holder, View view);

        /**
         * Invoked when the view has been touched.
         * @param recyclerView Target recycler view
         * @param holder View holder of touched view
         * @param view Touched view
         * @param event The event of touch
         * @return true to consume the touch, otherwise not
         */
        boolean onItemTouch(RecyclerView recyclerView, RecyclerView.ViewHolder holder, View view, MotionEvent event);

        /**
         * Invoked when the view has been long clicked.
         * @param recyclerView Target recycler view
         * @param holder View holder of long clicked view
         * @param view Long clicked view
         * @return true to consume the long click, otherwise not
         */
        boolean onItemLongClick(RecyclerView recyclerView, RecyclerView.ViewHolder holder, View view);
    }


    /**
     * A class to make custom click listener implementations easier.
     *
     * Note that the view holder should implement the {@link Clickable} to work with
     * ItemClickHelper.
     */
    public static class SimpleOnItemClickListener implements OnItemClickListener {

        @Override
        public boolean onItemClick(RecyclerView recyclerView, RecyclerView.ViewHolder holder, View view) {
            return false;
        }

        @Override
        public boolean onItemTouch(RecyclerView recyclerView, RecyclerView.ViewHolder holder, View view,
                                   MotionEvent event) {
            return false;
        }

        @Override
        public boolean onItemLongClick(RecyclerView recyclerView, RecyclerView.ViewHolder holder, View view) {
            return false;
        }
    }


    /**
     * The interface to specify that a view holder is clickable.
     * A view holder should implement the this interface if it is hoped to handle pointer event
     * with ItemClickHelper.
     */
    public interface Clickable {
        /**
         * Invoked when an view holder is bound to recycler view, implementer should hook the given
         * listeners to implementer's content view.
         * @param touch Listener for touch event
         * @param click Listener for click event
         * @param longClick Listener for long click event
         */
        void onBindListener(View.OnTouchListener touch,
                            View.OnClickListener click, View.OnLongClickListener longClick);

        /**
         * Invoked when an view holder is being unbound, the listener should make sure these given
         * listeners will not be triggered again after this call.
         */
        void onUnbindListener();
    }


    /**
     * A non-static inner class. It reads the outer mListener and mRecyclerView when each event
     * arrives rather than capturing them at bind time.
     */
    private class ClickListener implements View.OnClickListener,
            View.OnLongClickListener, View.OnTouchListener {

        private RecyclerView.ViewHolder mViewHolder;

        public ClickListener(RecyclerView.ViewHolder holder) {
            mViewHolder = holder;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // The boolean result is dropped because View.OnClickListener.onClick returns void.
                mListener.onItemClick(mRecyclerView, mViewHolder, v);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning false when there is no listener leaves the event unconsumed, so the view
            // keeps its default handling.
            return mListener != null ? mListener.onItemLongClick(mRecyclerView, mViewHolder, v) : false;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return mListener != null ? mListener.onItemTouch(mRecyclerView, mViewHolder, v, event) : false;
        }
    }
}
