package com.velnenor.album.cinema.common.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.widget.Checkable;

/**
 * This implementation of ViewGroup supports the Checkable interface.
 * It is mainly used in choice mode enabled RecyclerView.
 */
public class CheckableConstraintLayout extends ConstraintLayout implements Checkable {

    /**
     * Drawable state added while checked
     */
    private static final int[] STATE_CHECKED = {
            android.R.attr.state_checked
    };

    /**
     * Indicates the checked state
     */
    private boolean mIsChecked = false;

    /**
     * Constructor
     * Called when creating instance from code.
     * @param context the constraint layout context
     */
    public CheckableConstraintLayout(@NonNull Context context) {
        super(context);
    }

    /**
     * Constructor
     * Called when creating instance through XML.
     *
     * @param context the constraint layout context
     * @param attrs attrs
     */
    public CheckableConstraintLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     *
     * @param context the constraint layout context
     * @param attrs attrs
     * @param defStyleAttr defStyleAttr
     */
    public CheckableConstraintLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Called when the drawable state is created.
     *
     * @param extraSpace additional drawable space
     * @return drawable state
     */
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for state_checked. Without it, mergeDrawableStates has no
        // room to append the state.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (mIsChecked) {
            mergeDrawableStates(drawableState, STATE_CHECKED);
        }

        return drawableState;
    }

    /**
     * If the checked state is changed,
     * this must set the argument to {@link #mIsChecked} and this must refresh the drawable state.
     *
     * @param checked The checked state
     */
    @Override
    public void setChecked(boolean checked) {
        // Skips the refresh when the state is unchanged. The field is set first because
        // refreshDrawableState leads back to onCreateDrawableState, which reads mIsChecked.
        if (checked != mIsChecked) {
            mIsChecked = checked;
            refreshDrawableState();
        }
    }

    /**
     * Toggles the checked state
     */
    @Override
    public void toggle() {
        // Goes through setChecked so the drawable state is refreshed as well.
        setChecked(!mIsChecked);
    }

    /**
     * Gets the checked state
     *
     * @return the checked state
     */
    @Override
    public boolean isChecked() {
        return mIsChecked;
    }
}
