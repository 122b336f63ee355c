/*
 * Base for dialog fragments that report one result code and Intent to an OnDialogResultListener
 * after they are dismissed. Subclasses call setResult and then finish. The pending result is saved
 * in onSaveInstanceState and restored in onCreate, so it survives recreation. DialogManager marks
 * instances as transient or for-result by merging flags into the arguments, and installs the
 * listener. When no listener is set, a no-op listener absorbs results.
 */
package com.velnenor.album.cinema.common.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.velnenor.album.cinema.common.os.Bundles;

public abstract class BaseDialogFragment extends DialogFragment {
    private static final String KEY_RESULT_CODE = "result_code";
    private static final String KEY_DATA = "data";
    /**
     * Derived from this package's name, giving "com.velnenor.album.cinema.common.dialog.extra.";
     * subclasses append their own key names to it.
     */
    protected static final String EXTRA = BaseDialogFragment.class.getPackage().getName() + ".extra.";
    private static final String EXTRA_IS_FOR_RESULT = EXTRA + "IS_FOR_RESULT";
    private static final String EXTRA_IS_TRANSIENT = EXTRA + "IS_TRANSIENT";
    /**
     * A null-object listener, so finish can notify without a null check.
     */
    private static final OnDialogResultListener sNullListener = new OnDialogResultListener() {
        @Override
        public void onDialogResult(String tag, int resultCode, Intent data) {
        }
    };
    private OnDialogResultListener mListener = sNullListener;
    private int mResultCode;
    private Intent mData;

    public static abstract class BuilderBase<B extends BuilderBase, D extends BaseDialogFragment> {
        private final Class<? extends D> mClass;
        protected Context mContext;
        protected Bundle mArgs;

        protected BuilderBase(@NonNull Context context, @NonNull Class<? extends D> clazz) {
            mContext = context;
            mClass = clazz;
            mArgs = new Bundle();
        }

        /**
         * Fragment.instantiate creates the class by name through its no-argument constructor and
         * attaches mArgs, so each subclass needs a public no-argument constructor.
         */
        public final D build() {
            return (D) Fragment.instantiate(mContext, mClass.getName(), mArgs);
        }
    }

    @Override
    public void setArguments(Bundle args) {
        if (getArguments() == null) {
            super.setArguments(args);
        } else {
            getArguments().putAll(args);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The defaults are RESULT_DISMISSIVE and an empty Intent, so finish without an earlier
        // setResult reports a dismissal.
        mResultCode = Bundles.getInt(savedInstanceState, KEY_RESULT_CODE, OnDialogResultListener.RESULT_DISMISSIVE);
        mData = Bundles.getParcelable(savedInstanceState, KEY_DATA, new Intent());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_RESULT_CODE, mResultCode);
        outState.putParcelable(KEY_DATA, mData);
    }

    protected void setResult(int resultCode, @Nullable Intent data) {
        mResultCode = resultCode;
        // A null Intent is replaced by an empty one, so listeners never receive null data.
        mData = data == null ? new Intent() : data;
    }

    protected void finish() {
        // Dismisses first, then delivers the stored code and data under this fragment's tag.
        dismiss();
        mListener.onDialogResult(getTag(), mResultCode, mData);
    }

    void markForResult() {
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_IS_FOR_RESULT, true);
        setArguments(args);
    }

    boolean isForResult() {
        return Bundles.getBoolean(getArguments(), EXTRA_IS_FOR_RESULT);
    }

    void markTransient() {
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_IS_TRANSIENT, true);
        setArguments(args);
    }

    boolean isTransient() {
        return Bundles.getBoolean(getArguments(), EXTRA_IS_TRANSIENT);
    }

    /**
     * Passing null restores the no-op listener rather than storing null.
     */
    void setListener(OnDialogResultListener listener) {
        mListener = listener == null ? sNullListener : listener;
    }
}
